/*
 * Reads the names from the DateFormatSymbols of Localizer.locale() on each call.
 */
package locale

import java.text.DateFormatSymbols

/**
 * Day and month names in the user's language; days from Sunday, months from January.
 */
object LocaleNames {
    private fun symbols() = DateFormatSymbols.getInstance(Localizer.locale())

    /**
     * Both weekday arrays keep an empty entry at 0 and Sunday at 1, so the range 1 to 8 gives
     * seven names.
     */
    @JvmStatic
    fun shortDayNames(): Array<String> = symbols().shortWeekdays.copyOfRange(1, 8)

    @JvmStatic
    fun longDayNames(): Array<String> = symbols().weekdays.copyOfRange(1, 8)

    /**
     * The months array has a thirteenth entry, usually empty, which is dropped here.
     */
    @JvmStatic
    fun monthNames(): Array<String> = symbols().months.copyOfRange(0, 12)
}
