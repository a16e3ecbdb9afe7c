/*
 * Converts packed 0xRRGGBB ints to and from 0 to 1 float channels and HSL. toColor clamps and
 * rounds each channel, so out-of-range floats saturate rather than spill into the next byte.
 */
package rs.lib.mp.color

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object ColorConverter {
    @JvmStatic
    fun toFloats(rgb: Int, out: ColorFloats) {
        out.r = ((rgb shr 16) and 0xff) / 255f
        out.g = ((rgb shr 8) and 0xff) / 255f
        out.b = (rgb and 0xff) / 255f
    }

    @JvmStatic
    fun toColor(c: ColorFloats): Int = (channel(c.r) shl 16) or (channel(c.g) shl 8) or channel(c.b)

    private fun channel(v: Float): Int = (v.coerceIn(0f, 1f) * 255f).roundToInt()

    @JvmStatic
    fun rgbToHsl(rgb: Int, out: HslColor) {
        val r = ((rgb shr 16) and 0xff) / 255f
        val g = ((rgb shr 8) and 0xff) / 255f
        val b = (rgb and 0xff) / 255f
        val hi = max(r, max(g, b))
        val lo = min(r, min(g, b))
        val l = (hi + lo) / 2
        val d = hi - lo
        out.setLightness(l)
        if (d == 0f) {
            out.hue = 0f
            out.setSaturation(0f)
            return
        }
        // Example: 0xff8000 gives hi 1, lo 0, l 0.5 and d 1, so saturation is 1, and with red
        // highest the hue is about 30.
        out.setSaturation(d / (1 - abs(2 * l - 1)))
        val h = when (hi) {
            // mod keeps the hue positive when blue exceeds green.
            r -> ((g - b) / d).mod(6f)
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        }
        out.hue = h * 60
    }

    @JvmStatic
    fun hslToRgb(c: HslColor): Int {
        val l = c.getLightness()
        val chroma = (1 - abs(2 * l - 1)) * c.getSaturation()
        val h = c.hue / 60
        val x = chroma * (1 - abs(h.mod(2f) - 1))
        // The integer part of hue/60 picks the sector. Hue 30 gives sector 0 and (1, 0.5, 0),
        // which maps back to 0xff8000. Hue 360 falls to else with x 0, giving the same colour as
        // hue 0.
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(chroma, x, 0f)
            1 -> Triple(x, chroma, 0f)
            2 -> Triple(0f, chroma, x)
            3 -> Triple(0f, x, chroma)
            4 -> Triple(x, 0f, chroma)
            else -> Triple(chroma, 0f, x)
        }
        val m = l - chroma / 2
        return toColor(ColorFloats(r + m, g + m, b + m))
    }
}
