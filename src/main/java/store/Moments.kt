/*
 * Static readers that LandscapeStore uses to pull the sun elevation, local clock and date,
 * latitude and weather values out of a moment model.
 */
package store

import app.moment.MomentModel
import java.util.Calendar
import java.util.TimeZone

/**
 * What a landscape context reads from its moment model.
 */
internal object Moments {
    /**
     * A cloud value missing from this map, or a null one, reads as 0, the same as a clear sky.
     */
    private val CLOUD_COVER = mapOf("clear" to 0f, "fair" to 0.25f, "partlyCloudy" to 0.5f, "mostlyCloudy" to 0.75f, "overcast" to 1f)

    @JvmStatic
    fun sunElevation(m: MomentModel): Float = m.astro.sun.elevation.toFloat()

    @JvmStatic
    fun localHour(m: MomentModel): Float {
        val c = calendar(m)
        // Minutes become a fraction of the hour: 14:30 gives 14.5.
        return c.get(Calendar.HOUR_OF_DAY) + c.get(Calendar.MINUTE) / 60f
    }

    /**
     * Month (1 to 12) and day of the month at the location.
     */
    @JvmStatic
    fun localDate(m: MomentModel): IntArray {
        val c = calendar(m)
        // Calendar months are 0-based, so 1 is added to give 1 to 12.
        return intArrayOf(c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    private fun calendar(m: MomentModel): Calendar {
        // A UTC calendar adds no offset of its own, so its fields are those of the millis that
        // getLocalTime() returns.
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        c.timeInMillis = m.moment.getLocalTime()
        return c
    }

    @JvmStatic
    fun latitude(m: MomentModel): Double = m.location.info?.latitude ?: 0.0

    /**
     * 0 for a clear sky to 1 for overcast.
     */
    @JvmStatic
    fun cloudCover(m: MomentModel): Float = CLOUD_COVER[m.weather.weather.clouds.getValue()] ?: 0f

    @JvmStatic
    fun windSpeed(m: MomentModel): Float = m.weather.wind.speed.getValue()

    /**
     * Any thunderstorm value other than null or "no" counts as a storm.
     */
    @JvmStatic
    fun isThunderstorm(m: MomentModel): Boolean = m.weather.weather.thunderstorm.getValue().let { it != null && it != "no" }
}
