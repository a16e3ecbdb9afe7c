/*
 * Samples a gradient of colour and alpha whose stops sit on a 0 to 255 level scale.
 * CoverGradientStop keeps level and alpha and converts them from the 0..255 opacity and 0..1
 * position forms. sampleGradient sorts the stops and blends the two that surround a level.
 */
package gradient

import rs.lib.mp.color.ColorValue

/**
 * A stop of the cloud cover gradient: position is a level from 0 to 255, alpha from 0 to 1.
 */
class CoverGradientStop(var color: Int, level: Float, var alpha: Float) {
    var level = level
        private set

    /**
     * Opacity on the 0..255 scale.
     */
    fun setOpacity(value: Float) {
        // An opacity of 128 gives an alpha of about 0.5.
        alpha = value / 255f
    }

    /**
     * Position as a fraction of the gradient, 0 to 1.
     */
    fun setPosition(value: Float) {
        // A position of 0.5 gives level 127.5.
        level = value * 255f
    }
}

/**
 * Writes the gradient's colour and alpha at level (0 to 255) into out, linear between stops and
 * held beyond the first and the last.
 */
fun sampleGradient(stops: ArrayList<CoverGradientStop>, level: Float, out: ColorValue): ColorValue {
    // A sorted copy is made on every call, so stops may come in any order. An empty list throws at
    // first().
    val sorted = stops.sortedBy { it.level }
    val first = sorted.first()
    val last = sorted.last()
    if (level <= first.level) return out.apply { color = first.color; alpha = first.alpha }
    if (level >= last.level) return out.apply { color = last.color; alpha = last.alpha }
    // Here level lies strictly between the first and last stops, so i is at least 1 and b.level is
    // above a.level.
    val i = sorted.indexOfFirst { it.level >= level }
    val a = sorted[i - 1]
    val b = sorted[i]
    val t = (level - a.level) / (b.level - a.level)
    var color = 0
    // Blends the three low bytes separately and leaves the top byte 0. Between 0x000000 at level 0
    // and 0x0000c8 at level 100, level 50 gives t 0.5 and the colour 0x000064.
    for (shift in 0..16 step 8) {
        val ca = (a.color shr shift) and 0xff
        val cb = (b.color shr shift) and 0xff
        color = color or ((ca + (cb - ca) * t).toInt() shl shift)
    }
    out.color = color
    // With alphas 0.2 and 1.0 and t 0.5, the alpha is 0.6.
    out.alpha = a.alpha + (b.alpha - a.alpha) * t
    return out
}
