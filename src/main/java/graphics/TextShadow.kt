/*
 * Describes a text shadow whose two offsets both follow the one distance, so the shadow always
 * falls diagonally.
 */
package graphics

/**
 * A text shadow in a colour and alpha, falling distance pixels down and to the right.
 */
class TextShadow(val color: Int, val alpha: Float) {
    @JvmField
    var distance = 1f

    /** The softness of the shadow in pixels; GL text draws it hard, so it is only kept. */
    @JvmField
    var blur = 0f

    /**
     * Equal to distance, as offsetY is; with the default distance 1 the shadow sits 1 pixel right
     * and 1 pixel down.
     */
    val offsetX: Float
        get() = distance

    val offsetY: Float
        get() = distance
}
