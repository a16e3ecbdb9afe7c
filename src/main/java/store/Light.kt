/*
 * Turns a sun elevation and cloud cover into a daylight tint and an ambient grey, and decides
 * whether lamps are on. LandscapeStore calls update() on each context update.
 */
package store

import palette.BrightnessCurve
import palette.TwilightColors
import rs.lib.mp.color.ColorUtils

/**
 * Sunlight on the landscape for a sun elevation: its colour, and whether lamps are lit.
 */
class Light {
    var rgb = 0xffffff
        private set
    private var ambient = 0xffffff
    private var lightOn = false

    fun update(sunElevation: Float, cloudCover: Float) {
        // Clouds dim the light by up to 30%: a curve value of 1 under full cover gives 0.7, which
        // gray() turns into 178 per channel.
        val brightness = BrightnessCurve.instance.get(sunElevation) * (1 - 0.3f * cloudCover)
        rgb = ColorUtils.multiply(TwilightColors.instance.getColor(sunElevation), gray(brightness))
        ambient = ColorUtils.multiply(0xffffff, gray(brightness))
        // Lamps turn on as soon as the sun is below the horizon, before the -6° night threshold
        // that Environment uses.
        lightOn = sunElevation < 0
    }

    private fun gray(v: Float): Int {
        val c = (v.coerceIn(0f, 1f) * 255).toInt()
        return (c shl 16) or (c shl 8) or c
    }

    fun getTint(): Int = rgb

    fun getAmbientColor(): Int = ambient

    fun isLightOn(): Boolean = lightOn
}
