/*
 * Builds the RemoteViews for a clock widget that shows the time, the date, an optional alarm, the
 * location name, temperature, wind and action buttons. createView picks a layout from the cell
 * height and the bold flag. On SDK levels below 17 it writes the clock and date text itself and
 * keeps them current through two TickTimer instances; attach creates the timers and startTimers
 * arms them. Each tick fires updateSignal so the host can rebuild the views. On newer SDKs the
 * layout's views are given a time zone, a format and text bounds from ClockViewParamsBuilder, and
 * they keep time themselves.
 */
package clock.widget

import android.content.Context
import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import app.time.DateFormatter
import app.time.DateLabels
import app.time.TimeFormats
import clockview.AlarmHelper
import clockview.ClockViewParamsBuilder
import clockview.TextLayoutHelper
import clockview.TextMeasurer
import m6.RuntimeFlags
import n5.DebugLog
import core.ThreadManager
import events.EventSignal
import kotlin.math.roundToInt
import locale.LocaleNames
import locale.Localizer
import location.LocationLookup
import model.ActionIntent
import model.WidgetModel
import a6.DpConverter
import platform.NetworkUtils
import platform.PendingIntentHelper
import platform.PixelConverter
import ce.RemoteViewUtils
import render.ViewUpdater
import td.WeatherFormatter
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetInfo

/**
 * The owner must set widgetInfo, cellWidth and cellHeight before calling createView, because
 * widgetInfo is lateinit and reading it unset throws.
 */
class ClockWidgetController(model: WidgetModel) : BaseWidgetController() {
    var cellHeight: Int = 0
        set(value) {
            field = value
            // The threshold is 145 passed through PixelConverter and rounded. With a factor of 2
            // it is 290 px, so a cell height of 300 selects the *_145 layouts and 64 dp clock
            // text.
            isLarge = value >= PixelConverter.toPixels(145, context).roundToInt()
        }
    /**
     * This is the width limit for the alarm-plus-long-date row in updateDateViews. At its default
     * of 0 that row never fits, so the alarm stays hidden on legacy SDKs.
     */
    var cellWidth: Int = 0
    lateinit var widgetInfo: WidgetInfo
    /**
     * When this or refreshButton is null, that button gets no click intent.
     */
    var configButton: ActionIntent? = null
    var refreshButton: ActionIntent? = null
    var isRefreshing = false
    var isLarge: Boolean = false
        private set
    private val context: Context
    /**
     * Both timers exist only on legacy SDKs, between attach and dispose. While they are null, the
     * ?. calls make scheduling do nothing.
     */
    private var clockTimer: TickTimer? = null
    private var dateTimer: TickTimer? = null
    private val clockViewParamsBuilder: ClockViewParamsBuilder
    /**
     * This view is built once and returned whenever no location is set or the location id is not
     * found.
     */
    private val emptyViews: RemoteViews
    private val isLegacySdk: Boolean
    private val widgetModel: WidgetModel
    /**
     * In debug runs this is replaced by toString() in init, so log lines from separate instances
     * can be told apart.
     */
    private var logTag = "ClockBigViewController"


    @JvmField
    var updateSignal = EventSignal<Any>()

    /**
     * dayOfWeek is used 1-based, so 1 maps to index 0 of the short names, while month indexes
     * monthNames directly. checkNotNull throws IllegalStateException if Localizer has no locale.
     */
    private fun formatShortDate(): String {
        val moment = widgetModel.state().moment
        val timeMs = moment.getLocalTime()
        val dayOfWeek = DateFormatter.dayOfWeek(timeMs)

        val daysOfWeek = LocaleNames.shortDayNames()
        val dayOfWeekName = daysOfWeek[dayOfWeek - 1]

        val dayOfMonth = DateFormatter.dayOfMonth(timeMs).toString()
        val month = DateFormatter.month(timeMs)
        val monthNames = LocaleNames.monthNames()
        val monthName = monthNames[month]
        val uLocale = checkNotNull(Localizer.locale())
        val locale = Localizer.localeName(uLocale)
        return DateLabels.format(dayOfWeekName, monthName, dayOfMonth, locale)
    }

    /**
     * Same steps as formatShortDate but with long day names. It is used only when the alarm row
     * fits on legacy SDKs.
     */
    private fun formatLongDate(): String {
        val moment = widgetModel.state().moment
        val timeMs = moment.getLocalTime()
        val dayOfWeek = DateFormatter.dayOfWeek(timeMs)

        val daysOfWeek = LocaleNames.longDayNames()
        val dayOfWeekName = daysOfWeek[dayOfWeek - 1]

        val dayOfMonth = DateFormatter.dayOfMonth(timeMs).toString()
        val month = DateFormatter.month(timeMs)
        val monthNames = LocaleNames.monthNames()
        val monthName = monthNames[month]
        val uLocale = checkNotNull(Localizer.locale())
        val locale = Localizer.localeName(uLocale)
        return DateLabels.format(dayOfWeekName, monthName, dayOfMonth, locale)
    }

    private val textMeasurer: TextMeasurer
    private val layoutHelper: TextLayoutHelper

    private fun logDebug(s: String) {
        if (WidgetController.debugMode) {
            DebugLog.debug(logTag, s)
        }
    }

    /**
     * The next interval is set before firing. TickTimer re-arms with its stored interval after
     * fire returns, so the new delay applies to the next run.
     */
    private fun onClockTick() {
        logDebug("onClockControllerTick")
        scheduleClockTick()
        updateSignal.fire()
    }

    private fun onDateTick() {
        logDebug("onDateControllerTick")
        scheduleDateTick()
        updateSignal.fire()
    }

    /**
     * When the moment is not live nothing is set, and the timer keeps its last interval
     * (TickTimer's default is 1000 ms).
     */
    private fun scheduleClockTick() {
        val moment = widgetModel.state().moment
        if (!moment.isLive()) return
        val currentTime = moment.getLocalTime()
        // Next tick lands just after the start of the next minute
        val nextTickDelay = 60L - DateFormatter.second(currentTime) - 1L
        // Example: at 42.300 s the seconds are 42, so nextTickDelay = 60 - 42 - 1 = 17. finalDelay
        // = 17000 + (1000 - 300 + 100) = 17800 ms, which lands at 0.100 s of the next minute.
        val finalDelay = nextTickDelay * 1000L + (1000L - currentTime % 1000L + 100)
        logDebug("updateClockTimerInterval: next tick after $finalDelay")
        clockTimer?.setInterval(finalDelay)
    }

    /**
     * The clock is first given a starting size of 64 dp (large) or 48 dp. layoutHelper.measure
     * then returns a fitted size and the top and bottom padding applied to the view.
     */
    private fun updateClockViews(views: RemoteViews) {
        val moment = widgetModel.state().moment
        val formatter = TimeFormats.current()
        val now = moment.getLocalTime()
        // A null result from formatTime is shown as an empty string.
        val clockText = formatter.formatTime(now, false, false) ?: ""
        views.setTextViewText(yo.app.R.id.clock, clockText)
        setTextAndColor(views, R.id.clock, clockText)
        var text = formatter.formatAmPm(now)
        // An empty AM/PM string means the format is 24-hour, so the ampm view is set to GONE.
        var show = "" != text
        // In debug runs the AM/PM view is always shown with the text AM.
        if (RuntimeFlags.debug) {
            show = true
            text = "AM"
        }
        val firstTextSize = if (isLarge) {
            DpConverter.dpToPx(context, 64)
        } else {
            DpConverter.dpToPx(context, 48)
        }
        RemoteViewUtils.setTextSize(views, R.id.clock, firstTextSize)
        val measurement = layoutHelper.measure(
            0,
            firstTextSize, clockText, DpConverter.dpToPx(context, 2)
        )
        RemoteViewUtils.setTextSize(views, R.id.clock, measurement.size)
        views.setViewPadding(R.id.clock, 0, measurement.top, 0, measurement.bottom)
        views.setViewVisibility(R.id.ampm, if (show) View.VISIBLE else View.GONE)
        if (show) {
            setTextAndColor(views, R.id.ampm, text)
            // AM/PM is measured from a third of the clock's starting size, for example 48 dp of
            // clock text gives about 16 dp.
            val ampmMeasurement = layoutHelper.measure(
                0,
                firstTextSize / 3, text, DpConverter.dpToPx(context, 2)
            )
            RemoteViewUtils.setTextSize(views, R.id.ampm, ampmMeasurement.size)
            views.setViewPadding(
                R.id.ampm,
                0,
                ampmMeasurement.top,
                0,
                ampmMeasurement.bottom
            )
        }
        if (DebugLog.enabled) {
            DebugLog.info("ClockController, updated with text: $clockText")
        }
    }

    /**
     * The short date is written first and stays unless an alarm exists and the alarm plus the long
     * date fit into cellWidth.
     */
    private fun updateDateViews(views: RemoteViews) {
        widgetModel.state().moment.getLocalTime()
        setTextAndColor(views, R.id.date, formatShortDate())
        val alarmTime = AlarmHelper.instance.alarmText(context)
        var hasAlarm = TextUtils.isEmpty(alarmTime).not()
        if (hasAlarm && alarmTime != null) {
            val gap = context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
            var dateSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            dateSize += gap
            val alarmTextSize = if (isLarge) {
                context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            } else {
                context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
            }
            val date = formatLongDate()
            textMeasurer.textSize = alarmTextSize
            val dateWidth = textMeasurer.width(date)
            val textWidth = textMeasurer.width(alarmTime)
            // The alarm and the long date are only shown when both fit into the cell
            val fullWidth = dateSize + (textWidth + gap + dateWidth)
            // Example: a date size of 14 plus a gap of 4 gives dateSize 18. With an alarm width of
            // 40 and a long date width of 120, fullWidth = 18 + 40 + 4 + 120 = 182. That fits a
            // cellWidth of 200, so the long date replaces the short one.
            hasAlarm = fullWidth < cellWidth
            if (hasAlarm) {
                setTextAndColor(views, R.id.date, date)
            }
        }
        views.setViewVisibility(R.id.alarm_container, if (hasAlarm) View.VISIBLE else View.GONE)
        if (hasAlarm) {
            setTextAndColor(views, R.id.alarm_time, alarmTime)
            RemoteViewUtils.setTint(views, R.id.alarm_icon, widgetInfo.color)
            views.setOnClickPendingIntent(
                R.id.alarm_container,
                PendingIntentHelper.activity(context, 0, NetworkUtils.alarmIntent(), 0)
            )
        }
    }

    private fun scheduleDateTick() {
        val moment = widgetModel.state().moment
        if (!moment.isLive()) return
        // Next tick lands just after the start of the next day
        val delay = 86400000L - (moment.getLocalTime() % 86400000L) + 100
        logDebug("updateDateTimerInterval: next tick after $delay")
        dateTimer?.setInterval(delay)
    }

    /**
     * updateSignal is cleared first so no late tick reaches the host. TickTimer.cancel detaches
     * its listeners from DelayTimer and TimeFormats.changeSignal, and nulling the fields turns
     * later schedule calls into no-ops.
     */
    override fun dispose() {
        logDebug("dispose")
        updateSignal.clear()
        dateTimer?.cancel()
        dateTimer = null
        clockTimer?.cancel()
        clockTimer = null
    }

    override fun createView(): RemoteViews {
        // The cell size goes to the builder before any early return, so params built later use the
        // current size.
        clockViewParamsBuilder.setCellSize(cellWidth, cellHeight)
        val locationId = widgetModel.settings().locationId()
        if (locationId == null) return emptyViews
        val info = LocationLookup.find(locationId)
        if (info == null) {
            DebugLog.warn("WidgetController.createView(), info is null, locationId=$locationId, skipped")
            return emptyViews
        }
        val locationName = info.name()
        clockViewParamsBuilder.setState(widgetModel.state())

        var layoutId = R.layout.clock_widget_layout
        if (widgetInfo.bold) {
            layoutId = R.layout.clock_widget_layout_bold
        }
        // The large layouts replace the normal ones, and bold then picks the bold variant of
        // whichever size is chosen.
        if (isLarge) {
            layoutId = R.layout.clock_widget_layout_145
            if (widgetInfo.bold) {
                layoutId = R.layout.clock_widget_layout_145_bold
            }
        }
        var views = RemoteViews(context.packageName, layoutId)
        // The device theme gets no custom background; it is wrapped into the empty root layout at
        // the end instead.
        if (widgetInfo.theme != WidgetInfo.Theme.THEME_DEVICE) {
            ViewUpdater.updateBackground(views, R.id.widget_background, widgetInfo, widgetModel.themeColors())
        }
        var locationViewId = R.id.location_name
        if (isLegacySdk) {
            // On old SDKs the clock and date texts are set directly and refreshed by timers
            updateDateViews(views)
            updateClockViews(views)
        } else {
            // setTimeZone, setFormat12Hour and setFormat24Hour are invoked by name, so the clock,
            // ampm and date views must have these methods, as TextClock does.
            clockViewParamsBuilder.setLocationName(locationName)
            val params = clockViewParamsBuilder.build()
            RemoteViewUtils.setVisibleFlag(views, R.id.ampm, params.ampmVisible)
            views.setString(R.id.ampm, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.ampm)
            views.setString(R.id.clock, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.clock)
            val clockTextBounds = params.bounds.clock
            RemoteViewUtils.setTextSize(views, R.id.clock, clockTextBounds.size)
            views.setViewPadding(R.id.clock, 0, clockTextBounds.top, 0, clockTextBounds.bottom)
            val ampmTextBounds = params.bounds.ampm
            views.setViewPadding(R.id.ampm, 0, ampmTextBounds.top, 0, ampmTextBounds.bottom)
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the AM/PM size is in pixels.
            views.setTextViewTextSize(R.id.ampm, 0, ampmTextBounds.size)
            views.setCharSequence(R.id.date, "setFormat24Hour", params.format)
            // The same format is given for 12- and 24-hour mode, so the date text does not depend
            // on the device's 24-hour setting.
            views.setCharSequence(R.id.date, "setFormat12Hour", params.format)
            views.setString(R.id.date, "setTimeZone", params.timeZone)
            applyTextColor(views, R.id.date)
            val locationBelow = params.locationBelow
            // Only one of the two location views is used; the other is hidden here, and the chosen
            // one is made visible after this branch.
            locationViewId = if (locationBelow) R.id.location_name_below else R.id.location_name
            RemoteViewUtils.setVisibleFlag(
                views,
                if (!locationBelow) R.id.location_name_below else R.id.location_name,
                false
            )
            RemoteViewUtils.setVisibleFlag(views, R.id.alarm_container, params.hasAlarm)
            // The empty gap views are shown only without an alarm, filling the space the alarm row
            // would take.
            RemoteViewUtils.setVisibleFlag(
                views,
                R.id.underline_box_top_empty_gap,
                params.hasAlarm.not()
            )
            RemoteViewUtils.setVisibleFlag(
                views,
                R.id.underline_box_bottom_empty_gap,
                params.hasAlarm.not()
            )
            if (params.hasAlarm) {
                setTextAndColor(views, R.id.alarm_time, params.alarmText)
                RemoteViewUtils.setTint(views, R.id.alarm_icon, widgetInfo.color)
                views.setOnClickPendingIntent(
                    R.id.alarm_container,
                    PendingIntentHelper.activity(context, 0, NetworkUtils.alarmIntent(), 0)
                )
            }
        }
        RemoteViewUtils.setVisibleFlag(views, locationViewId, true)
        setTextAndColor(views, locationViewId, locationName)
        val weather = widgetModel.state().weather
        val temperature = WeatherFormatter.formatTemperature(weather, false, false)
        // The text "?" means there is no temperature. The weather icon is then hidden and the wind
        // text becomes "?" as well.
        val hasTemperature = '?'.toString() != temperature
        setTextAndColor(views, R.id.temperature, temperature)
        ViewUpdater.updateWeatherIcon(
            views,
            R.id.weather_icon,
            widgetInfo.icon(context),
            widgetModel.state()
        )
        RemoteViewUtils.setVisibleFlag(views, R.id.weather_icon, hasTemperature)
        val speed = WeatherFormatter.formatWindSpeed(weather)
        val direction = WeatherFormatter.formatWindDirection(weather)
        // Wind reads as speed, a space and direction, or as the speed alone when the direction is
        // empty.
        val windData = if (!TextUtils.isEmpty(direction)) speed + ' '.toString() + direction else speed
        setTextAndColor(views, R.id.wind, if (hasTemperature) windData else '?'.toString())
        val instance = widgetModel.instance()
        // A disabled instance hides the buttons container. With no instance, the layout's own
        // visibility is kept.
        if (instance != null) {
            views.setViewVisibility(
                R.id.buttons_container,
                if (!instance.isEnabled) View.GONE else View.VISIBLE
            )
        }
        ViewUpdater.updateButtons(views, widgetInfo, isRefreshing)
        val configButton = configButton
        if (configButton != null) {
            views.setOnClickPendingIntent(R.id.btn_configuration, configButton.build())
        }
        val refreshButton = refreshButton
        if (refreshButton != null) {
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshButton.build())
        }
        // The device theme layout is wrapped into the empty root layout
        if (widgetInfo.theme == WidgetInfo.Theme.THEME_DEVICE) {
            val root = RemoteViews(context.packageName, R.layout.empty_layout)
            root.addView(R.id.empty_layout_root, views)
            views = root
        }
        return views
    }

    /**
     * Only legacy SDKs need timers; newer layouts update their time without them.
     */
    override fun attach(widgetController: WidgetHost) {
        if (!isLegacySdk) return
        dateTimer = TickTimer()
        clockTimer = TickTimer()
    }

    /**
     * On legacy SDKs this must follow attach, or checkNotNull throws. The date interval is set
     * before start so the first DelayTimer is created with it. If the moment is not live, both
     * timers keep TickTimer's 1000 ms default.
     */
    override fun startTimers() {
        logDebug("start")
        if (!isLegacySdk) return
        checkNotNull(dateTimer)
        scheduleDateTick()
        dateTimer?.tickEvent?.add {
            onDateTick()
        }
        dateTimer?.start()
        checkNotNull(clockTimer)
        clockTimer?.tickEvent?.add {
            onClockTick()
        }
        scheduleClockTick()
        clockTimer?.start()
    }

    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        if (widgetInfo.theme != WidgetInfo.Theme.THEME_DEVICE) {
            // The widget colour is forced opaque, so 0x00336699 becomes 0xFF336699. Device-themed
            // widgets keep the layout's own colours.
            val textColor = 0xFF shl 24 or widgetInfo.color
            remoteViews.setTextColor(viewId, textColor)
        }
    }

    protected fun setTextAndColor(remoteViews: RemoteViews, viewId: Int, text: String?) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }

    override fun handleIntent(intent: Intent): Boolean {
        // No intents are consumed here; returning false leaves them to other handlers.
        return false
    }

    init {
        widgetModel = model
        this.context = ThreadManager.instance.context
        this.clockViewParamsBuilder = ClockViewParamsBuilder(context)
        emptyViews = RemoteViews(context.packageName, R.layout.empty_layout)
        // TextClock, which the newer branch relies on, became available in API level 17.
        isLegacySdk = Build.VERSION.SDK_INT < 17
        textMeasurer = TextMeasurer(context)
        layoutHelper = TextLayoutHelper(context)
        if (RuntimeFlags.debug) {
            logTag = toString()
        }
    }
}
