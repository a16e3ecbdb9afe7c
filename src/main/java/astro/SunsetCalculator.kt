/*
 * Finds today's sunset hour at the home location by sampling the sun hourly from local midnight.
 */
package astro

import app.moment.AstroModel
import location.LocationLookup
import location.AppSettings
import java.util.Calendar
import java.util.TimeZone

object SunsetCalculator {
    private const val HORIZON = -0.833

    /**
     * The local hour in which the sun sets today at the home location; -1 when the home location
     * is not known or the sun does not set.
     */
    fun computeHour(settings: AppSettings): Int {
        val info = settings.homeId?.let { LocationLookup.find(it) } ?: return -1
        val day = Calendar.getInstance(TimeZone.getTimeZone(info.timeZoneId ?: "UTC"))
        day.set(Calendar.HOUR_OF_DAY, 0)
        day.set(Calendar.MINUTE, 0)
        // Element 0 of the sun position is compared with HORIZON; sampling starts at hour 0 in the
        // location's zone, or in UTC if it has none.
        var previous = AstroModel.sunPosition(day.timeInMillis, info.latitude, info.longitude)[0]
        for (hour in 1..24) {
            val e = AstroModel.sunPosition(day.timeInMillis + hour * 3600000L, info.latitude, info.longitude)[0]
            // Above at 18:00 and below at 19:00 gives 18.
            if (previous >= HORIZON && e < HORIZON) return hour - 1
            previous = e
        }
        return -1
    }
}
