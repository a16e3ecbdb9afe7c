/*
 * Holds hue in degrees plus saturation and lightness. The setters store values as given with no
 * clamping, so clamping is up to callers such as ColorFloats.
 */
package rs.lib.mp.color

/**
 * A colour as hue (0 to 360), saturation and lightness (0 to 1).
 */
class HslColor(var hue: Float = 0f, private var saturation: Float = 0f, private var lightness: Float = 0f) {
    fun getSaturation(): Float = saturation

    fun setSaturation(value: Float) {
        saturation = value
    }

    fun getLightness(): Float = lightness

    fun setLightness(value: Float) {
        lightness = value
    }
}
