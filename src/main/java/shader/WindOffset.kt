/*
 * Holds a mutable two-component wind offset and hands it out as a new float pair.
 */
package shader

/**
 * How far the wind has moved the water, in texture units.
 */
class WindOffset {
    var x = 0f
    var y = 0f

    fun toFloatArray(): FloatArray = floatArrayOf(x, y)
}
