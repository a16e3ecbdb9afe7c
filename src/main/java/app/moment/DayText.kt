/*
 * Builds the localized "label value" lines for day length, sunrise and sunset from the sun times
 * of a MomentModel's day. Each method throws IllegalStateException when the day has no sun times,
 * and shows the lowercased "Absent" text when a time is missing.
 */
package app.moment

import locale.Localizer
import app.time.DateFormatter
import time.HoursFormatter
import app.time.TimeFormatter
import app.time.TimeFormats
import java.util.Locale

object DayText {

    @JvmStatic
    fun dayLengthText(momentModel: MomentModel): String {
        val option = Localizer.get("Day Length")
        val day = checkNotNull(momentModel.day.sunTimes())
        val sunrise = day.sunriseTime
        val sunset = day.sunsetTime
        val value: String
        if (DateFormatter.isUndefined(sunrise) || DateFormatter.isUndefined(sunset)) {
            value = Localizer.get("Absent").lowercase(Locale.ROOT)
        } else {
            val localTimeSunrise = DateFormatter.getHours(sunrise).toFloat() * 60 + DateFormatter.getMinutes(sunrise)
            val localTimeSunset = DateFormatter.getHours(sunset).toFloat() * 60 + DateFormatter.getMinutes(sunset)
            // Adding a full day before the modulo keeps the result within 0 to 1439 minutes when
            // sunset falls before sunrise on the clock, so 22:00 to 06:00 gives 480 minutes.
            val dayLength = (localTimeSunset + 24 * 60 - localTimeSunrise) % (24 * 60)
            value = HoursFormatter.format(dayLength / 60)
        }
        return "$option $value"
    }

    @JvmStatic
    fun sunriseText(momentModel: MomentModel): String {
        val option = Localizer.get("Sunrise")
        val day = checkNotNull(momentModel.day.sunTimes())
        val sunriseTime = day.sunriseTime
        // A sunrise time of 0 counts as missing here.
        val value = if (sunriseTime != 0L) {
            TimeFormatter.format(TimeFormats.current(), sunriseTime, false, true)
        } else {
            Localizer.get("Absent").lowercase(Locale.ROOT)
        }
        return  "$option $value"
    }

    @JvmStatic
    fun sunsetText(momentModel: MomentModel): String {
        val option = Localizer.get("Sunset")
        val day = checkNotNull(momentModel.day.sunTimes())
        val sunsetTime = day.sunsetTime
        val value = if (sunsetTime != 0L) {
            TimeFormatter.format(TimeFormats.current(), sunsetTime, false, true)
        } else {
            Localizer.get("Absent").lowercase(Locale.ROOT)
        }
        return "$option $value"
    }
}
