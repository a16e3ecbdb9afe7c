/*
 * Formats a number of hours as whole hours and minutes, with unit labels from Localizer.
 */
package time

import locale.Localizer
import kotlin.math.roundToInt

object HoursFormatter {
    /**
     * For example 9.5 hours gives "9 h 30 min".
     */
    @JvmStatic
    fun format(hours: Float): String {
        // Rounds to whole minutes before splitting. For example, 1.999 hours is 119.94 minutes,
        // which rounds to 120 and gives "2 h 0 min" rather than "1 h 60 min".
        val minutes = (hours * 60).roundToInt()
        return "${minutes / 60} " + Localizer.get("h") + " ${minutes % 60} " + Localizer.get("min")
    }
}
