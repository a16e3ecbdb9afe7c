package yo.lib.gl.stage.landscape.parts.horse

/**
 * A stretch of grass animals walk on, in vector units: from left to right at height y. They come in
 * and go out at the entrances.
 */
class HorseWalkingArea(
    @JvmField val left: Float,
    @JvmField val right: Float,
    @JvmField val y: Float,
    @JvmField val leftEntrance: Float,
    @JvmField val rightEntrance: Float
)
