/*
 * Recomputes the air colour and visibility from the sun elevation and cloud cover, then turns
 * distance into an exponential haze density.
 */
package store

import palette.NightSkyColors
import palette.SkyColorScheme
import kotlin.math.exp

/**
 * The air between the viewer and a point: its colour, and how much of it covers a point at a
 * distance.
 */
class Atmosphere {
    var color = 0xffffff
        private set
    private var visibility = CLEAR_VISIBILITY

    fun update(sunElevation: Float, cloudCover: Float) {
        // Below -10° the night palette is used, read at elevation + 20, so -15° reads its entry
        // for 5.
        color = if (sunElevation < -10) NightSkyColors.instance.getColor(sunElevation + 20) else SkyColorScheme.instance.getColor(sunElevation)
        // Full cloud cover cuts visibility to 30%, from 20000 to 6000; at that distance the
        // density is 1 - e^-1 ≈ 0.63, and that ratio holds at each visibility.
        visibility = CLEAR_VISIBILITY * (1 - 0.7f * cloudCover)
    }

    /**
     * 0 near the viewer, towards 1 far away.
     */
    fun getDensityAt(distance: Float): Float = 1 - exp(-distance / visibility)

    /**
     * The colour with the density at the distance as its alpha byte.
     */
    fun getColor(distance: Float): Int = ((getDensityAt(distance) * 255).toInt() shl 24) or color

    fun getColorAt(distance: Float): Int = getColor(distance)

    companion object {
        const val CLEAR_VISIBILITY = 20000f
    }
}
