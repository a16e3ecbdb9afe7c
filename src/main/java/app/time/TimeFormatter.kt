/*
 * Turns local times into clock text, reading hours, minutes and seconds through DateFormatter's
 * UTC getters, so the caller passes a time already moved into its zone.
 */
package app.time

import java.util.Locale

/**
 * Writes local times (see DateFormatter) as clock times, in the 24 hour or the 12 hour form.
 */
class TimeFormatter(private val is24: Boolean) {
    /**
     * The time the formatter was last set to.
     */
    var time = 0L

    fun is24Hour(): Boolean = is24

    /**
     * For example 13:05, or 1:05 PM with amPm in the 12 hour form.
     */
    fun formatTime(time: Long, seconds: Boolean, amPm: Boolean): String {
        val hours = DateFormatter.getHours(time)
        // Maps 0 to 12, 13 to 1 and 12 to 12.
        val h = if (is24) hours else (hours + 11) % 12 + 1
        // The 24 hour form pads the hour, as in 09:05; the 12 hour form does not, as in 9:05.
        var s = (if (is24) "%02d:%02d" else "%d:%02d").format(Locale.US, h, DateFormatter.getMinutes(time))
        if (seconds) s += ":%02d".format(Locale.US, DateFormatter.second(time))
        if (amPm && !is24) s += " " + amPm(time)
        return s
    }

    /**
     * Hours 0 to 11 are AM, so midnight reads 12 AM and noon 12 PM.
     */
    fun amPm(time: Long): String = if (DateFormatter.getHours(time) < 12) "AM" else "PM"

    /**
     * The AM/PM marker of the 12 hour form, "" in the 24 hour form.
     */
    fun formatAmPm(time: Long): String = if (is24) "" else amPm(time)

    /**
     * The hour alone, as the clock's form writes it: 13 or 1.
     */
    fun hourText(time: Long): String {
        val hours = DateFormatter.getHours(time)
        return (if (is24) hours else (hours + 11) % 12 + 1).toString()
    }

    companion object {
        @JvmStatic
        fun format(formatter: TimeFormatter, time: Long, seconds: Boolean, amPm: Boolean): String =
            formatter.formatTime(time, seconds, amPm)
    }
}
