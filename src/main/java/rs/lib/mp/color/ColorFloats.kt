/*
 * Lightness is read and written by round-tripping through the packed int and the private HslColor,
 * which is reused on every call. Each call therefore rounds r, g and b to steps of 1/255, and
 * setLightness clamps the new value to 0 to 1.
 */
package rs.lib.mp.color

/**
 * An rgb colour as floats from 0 to 1, with its HSL lightness.
 */
class ColorFloats(var r: Float = 0f, var g: Float = 0f, var b: Float = 0f) {
    private val hsl = HslColor()

    fun getLightness(): Float {
        ColorConverter.rgbToHsl(ColorConverter.toColor(this), hsl)
        return hsl.getLightness()
    }

    fun setLightness(value: Float) {
        ColorConverter.rgbToHsl(ColorConverter.toColor(this), hsl)
        hsl.setLightness(value.coerceIn(0f, 1f))
        ColorConverter.toFloats(ColorConverter.hslToRgb(hsl), this)
    }
}
