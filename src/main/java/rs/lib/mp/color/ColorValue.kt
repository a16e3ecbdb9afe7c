package rs.lib.mp.color

/**
 * An rgb colour with its alpha.
 */
class ColorValue(var color: Int = 0, var alpha: Float = 1f)
