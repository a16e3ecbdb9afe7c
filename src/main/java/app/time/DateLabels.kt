/*
 * Orders name parts that are already written; any locale but exactly en-US, null included, puts
 * the day first.
 */
package app.time

/**
 * A date as a widget writes it: "Monday, 5 January", the month first in American English.
 */
object DateLabels {
    @JvmStatic
    fun format(dayName: String, monthName: String, dayOfMonth: String, locale: String?): String =
        if (locale == "en-US") "$dayName, $monthName $dayOfMonth" else "$dayName, $dayOfMonth $monthName"
}
