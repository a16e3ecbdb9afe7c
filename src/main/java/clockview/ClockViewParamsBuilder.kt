/*
 * Builds ClockViewParams for a clock widget. Callers set the cell size and the moment model, then
 * call build(), which measures the clock and AM/PM text, picks the time zone and reads the next
 * alarm. Inputs persist between builds, and any never set stay at 0, null or empty.
 */
package clockview

import a6.DpConverter
import android.content.Context
import android.text.format.DateFormat
import app.moment.MomentModel
import locale.Localizer
import java.util.TimeZone

/**
 * Text bounds of the clock digits and of their smaller AM/PM label.
 */
class ClockBounds(val clock: TextBounds, val ampm: TextBounds)

/**
 * How a clock widget lays out its clock, date and alarm.
 */
class ClockViewParams(
    val ampmVisible: Boolean,
    val timeZone: String,
    val bounds: ClockBounds,
    val format: CharSequence,
    val locationBelow: Boolean,
    val hasAlarm: Boolean,
    val alarmText: String?
)

/**
 * Lays out a clock widget's cell: the clock is 64 dp high in a cell 145 dp high or more, where the
 * location goes below it, else 48 dp, and no wider than the cell; the clock and date show the
 * location's time zone.
 */
class ClockViewParamsBuilder(private val context: Context) {
    private var cellWidth = 0
    private var cellHeight = 0
    private var state: MomentModel? = null
    private var locationName = ""
    private val layoutHelper = TextLayoutHelper(context)

    fun setCellSize(width: Int, height: Int) {
        cellWidth = width
        cellHeight = height
    }

    fun setState(state: MomentModel) {
        this.state = state
    }

    fun setLocationName(name: String) {
        locationName = name
    }

    fun build(): ClockViewParams {
        val large = cellHeight >= DpConverter.dpToPx(context, 145)
        val spacing = DpConverter.dpToPx(context, 2)
        val clock = layoutHelper.measure(cellWidth, DpConverter.dpToPx(context, if (large) 64 else 48), "00:00", spacing)
        // The AM/PM label is a third of the fitted clock size, with no width limit; a clock fitted
        // at 60 px gives a 20 px label.
        val ampm = layoutHelper.measure(0, clock.size.toInt() / 3, "AM", spacing)
        // When there is no model, location or zone id, the device's default time zone is used.
        val timeZone = state?.location?.info?.timeZoneId ?: TimeZone.getDefault().id
        val alarmText = AlarmHelper.instance.alarmText(context)
        return ClockViewParams(
            !DateFormat.is24HourFormat(context),
            timeZone,
            ClockBounds(clock, ampm),
            DateFormat.getBestDateTimePattern(Localizer.locale(), "EEEdMMM"),
            large,
            !alarmText.isNullOrEmpty(),
            alarmText
        )
    }
}
