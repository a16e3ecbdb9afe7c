/*
 * Runs the app's widgets through Robolectric's shadow AppWidgetManager. create makes a widget from
 * a provider and layout, and resize stores new options and broadcasts the change to that provider.
 * view gives the view built from the widget's current RemoteViews. The app fills its widgets
 * asynchronously, so each test waits with waitUntil for the text it expects before reading. New
 * York is registered and stored before each test, and every recorded widget id is deleted after
 * it. Other tests cover the tick timer, background weather work, the update service's queue and
 * the widget picker.
 */
package yo.widget

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.SizeF
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import android.text.format.DateFormat
import android.widget.TextView
import app.AppModel
import app.time.DateFormatter
import app.widget.WidgetPicker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import k9.AppContext
import kg.WidgetProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import clock.widget.TickTimer
import rs.lib.mp.event.Event
import java.time.Duration
import org.robolectric.shadows.ShadowToast
import td.WeatherRecord
import td.WeatherUpdater
import yo.app.R
import yo.host.ServerTest
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetController
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.host.work.WeatherDownloadWorker
import yo.widget.small.NanoWidgetProvider
import java.time.LocalDate
import java.time.ZoneId

/**
 * The widgets as the launcher shows them: made from their provider's update broadcast, read from
 * the views their RemoteViews give.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest : ServerTest() {
    /**
     * widgets is the shadow of the app's AppWidgetManager, which creates widgets, returns their
     * views and answers pin requests.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    /**
     * Dates that the widgets send are checked against today in New York, not in the JVM's zone.
     */
    private val newYork = ZoneId.of("America/New_York")

    @Before
    fun selectNewYork() {
        LocationLookup.put(LocationInfo(Json.parseToJsonElement(
            """{"id":"5128581","name":"New York","latitude":"40.7","longitude":"-74","timeZoneId":"America/New_York"}"""
        ).jsonObject))
        // With New York's info in LocationLookup and its id stored, widgets created afterwards
        // show New York, as the tests assert.
        AppContext.getInstance().locationManager.setStoredLocationId("5128581")
    }

    /**
     * Every id a test creates or pins, so deleteWidgets can remove them all.
     */
    private val ids = ArrayList<Int>()

    private fun create(provider: Class<out WidgetProvider>, layout: Int) = widgets.createWidget(provider, layout).also { ids.add(it) }

    /**
     * The widgets go as the launcher deletes them, so that none hears later tests' weather.
     */
    @After
    fun deleteWidgets() {
        AppContext.getInstance().widgetManager.onDeleted(ids.toIntArray())
    }

    /**
     * A missing id fails here with a NullPointerException rather than further on.
     */
    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun text(view: View, id: Int) = view.find<TextView>(id).text.toString()

    private fun view(id: Int) = widgets.getViewFor(id)

    private fun resize(provider: Class<out WidgetProvider>, id: Int, widthDp: Int, heightDp: Int, sizes: ArrayList<SizeF>? = null) {
        val options = Bundle()
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        // A null sizes leaves OPTION_APPWIDGET_SIZES out, while an empty list puts the key in with
        // no entries. The forecast width test uses both.
        if (sizes != null) options.putParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES, sizes)
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        // The options are stored in the manager first. Then the broadcast, addressed to the
        // provider class alone, carries the id and the options.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    @Test
    fun forecastWidgetShowsLocationDaysAndHoursAndATapOpensTheAppAtThatTime() {
        val id = create(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        // The days row fills in after the widget is made, so a second day is awaited before
        // anything is read.
        waitUntil { view(id).find<ViewGroup>(R.id.days_row).childCount > 1 }
        assertEquals("New York", text(view(id), R.id.location_name))
        val days = view(id).find<ViewGroup>(R.id.days_row)
        assertEquals("Today", text(days.getChildAt(0), R.id.day_name))
        assertTrue(text(days.getChildAt(1), R.id.day_temperature).endsWith("°"))
        val hours = view(id).find<ViewGroup>(R.id.timeBar_row)
        val times = (0 until hours.childCount).map { text(hours.getChildAt(it), R.id.time) }
        // The times list is the failure message. The row must hold a "●" cell and end at "24:00".
        assertTrue(times.toString(), "●" in times && times.last() == "24:00")
        assertTrue(text(hours.getChildAt(hours.childCount - 1), R.id.t).isNotEmpty())

        // Clicking the last hour cell starts an activity. Its time shows that 24:00 stands for
        // 23:59 of today in New York, not midnight of the next day.
        hours.getChildAt(hours.childCount - 1).find<View>(R.id.cell).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val hour = shadowOf(app).nextStartedActivity
        assertEquals("open", hour.action)
        assertEquals("5128581", hour.getStringExtra("locationId"))
        assertTrue(hour.getStringExtra("time")!!.startsWith(LocalDate.now(newYork).toString() + "T23:59"))
        // A click on the second day opens the app with tomorrow's date in New York.
        days.getChildAt(1).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val day = shadowOf(app).nextStartedActivity
        assertEquals(LocalDate.now(newYork).plusDays(1).toString(), day.getStringExtra("date"))
    }

    /**
     * Without a tint, and when the launcher lists no sizes, the forecast shows the days its width holds.
     */
    @Test
    fun forecastWidgetFollowsItsWidthWithoutATintOrListedSizes() {
        val id = create(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        fun days() = view(id).find<ViewGroup>(R.id.days_row).childCount
        waitUntil { days() > 1 }
        // get fails with a NullPointerException when the store does not know the widget.
        AppContext.getInstance().widgetManager.store.get(id)!!.settings.tint = null
        // 100 dp of width holds one day and 130 dp holds two. The second call also passes an empty
        // sizes list, which must count as no list.
        resize(ForecastWidgetProvider::class.java, id, 100, 200)
        waitUntil { days() == 1 }
        resize(ForecastWidgetProvider::class.java, id, 130, 200, ArrayList())
        waitUntil { days() == 2 }
    }

    /**
     * A forecast widget deleted while its refresh waits for the next whole second, or sent an
     * intent afterwards, does nothing more.
     */
    @Test
    fun deletedForecastWidgetIgnoresItsPendingRefreshAndLaterIntents() {
        val id = create(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        waitUntil { view(id).find<ViewGroup>(R.id.days_row).childCount > 1 }
        val controller = AppContext.getInstance().widgetManager.getController(id)
        val settings = controller.widgetState.location.locationSettings.weatherSettings
        // With no task running, refreshWeather starts a fresh one, which is still unfinished right
        // after the call.
        waitUntil { settings.getWeatherTask(false)?.isRunning != true }
        controller.refreshWeather()
        val task = settings.getWeatherTask(false)!!
        assertFalse(task.isFinished)
        // Half a second goes by before the download ends.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500))
        waitUntil { task.isFinished }
        // The widget is deleted after the download ended. Idling the main looper a second lets the
        // pending refresh come due.
        AppContext.getInstance().widgetManager.onDeleted(intArrayOf(id))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // There is no assertion: the test fails only if the due refresh or this later intent
        // throws.
        controller.onReceive(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE))
    }

    /**
     * A clock timer that its own tick handler cancels is not started again.
     */
    @Test
    fun tickTimerCancelledByItsHandlerStaysStopped() {
        // The timer runs on its own thread, whose looper shadow can be idled apart from the main
        // one.
        val thread = HandlerThread("tick").apply { start() }
        val looper = shadowOf(thread.looper)
        var ticks = 0
        Handler(thread.looper).post {
            val timer = TickTimer()
            timer.tickEvent.add { _: Event -> ticks++; timer.cancel() }
            timer.start()
        }
        looper.idle()
        // idle runs the post. The further five seconds still count one tick only, and a zero
        // nextScheduledTaskTime means nothing is left scheduled on that looper.
        looper.idleFor(Duration.ofSeconds(5))
        assertEquals(1, ticks)
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        thread.quit()
    }

    @Test
    fun inspectorWidgetShowsTheWeatherInTheLayoutItsHeightPicks() {
        val id = create(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        // The size is 300 by 170 dp. 170 is over both 145 and 160, so the tall layout shows with
        // its fourth line.
        resize(InspectorWidgetProvider::class.java, id, 300, 170)
        waitUntil { view(id).tag == "inspector_widget_layout_145" && text(view(id), R.id.temperature).endsWith("°") }
        val v = view(id)
        assertEquals(listOf("New York", "NW", "Pressure 1021 hPa", "Humidity 55%"), listOf(R.id.location_name, R.id.wind_direction, R.id.pressure, R.id.humidity).map { text(v, it) })
        assertTrue(text(v, R.id.wind_speed).endsWith(" m/s") && text(v, R.id.feels_like).startsWith("Feels like "))
        assertTrue(text(v, R.id.sunrise).matches(Regex("Sunrise 7:\\d\\d AM")) && text(v, R.id.sunset).matches(Regex("Sunset 4:\\d\\d PM")))
        assertEquals(View.VISIBLE, v.find<View>(R.id.line4).visibility)
    }

    /**
     * Below 145 dp the short layout; its fourth line shows above 125 dp, the tall one's above 160 dp.
     */
    @Test
    fun inspectorLayoutFollowsTheHeight() {
        val id = create(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        // Traced: 100 dp gives the short layout with line4 gone. 130 gives the short one with
        // line4 shown, being over 125. 150 gives the tall one with line4 gone, being not over 160.
        for ((height, layout, line4) in listOf(Triple(100, "inspector_widget_layout", View.GONE),
                Triple(130, "inspector_widget_layout", View.VISIBLE), Triple(150, "inspector_widget_layout_145", View.GONE))) {
            resize(InspectorWidgetProvider::class.java, id, 300, height)
            waitUntil { view(id).tag == layout && view(id).find<View>(R.id.line4).visibility == line4 }
        }
    }

    @Test
    fun smallInspectorWidgetShowsTemperatureAndWind() {
        val id = create(NanoWidgetProvider::class.java, R.layout.small_inspector_layout)
        waitUntil { text(view(id), R.id.top).startsWith("Wind") }
        // The top line reads like "Wind 3 m/s (NW)", and the temperature like "-2°" or "+5°", with
        // the sign optional.
        assertTrue(text(view(id), R.id.top).matches(Regex("Wind \\d+ m/s \\(NW\\)")))
        assertTrue(text(view(id), R.id.temperature).matches(Regex("[+-]?\\d+°")))
    }

    @Test
    fun widgetRefreshesWhenTheAppsWeatherForItsLocationChangesInTheBackground() {
        val id = create(NanoWidgetProvider::class.java, R.layout.small_inspector_layout)
        // The location's own background work has run, so only the work below makes the widget refresh.
        awaitWorkers(2)
        waitUntil { text(view(id), R.id.top).startsWith("Wind") }
        val weather = AppContext.getInstance().widgetManager.getController(id).widgetState.location.weather.current
        // The task is kept once idle, so the final wait can spot a new task object by identity.
        waitUntil { weather.task?.isRunning != true }
        val task = weather.task
        // New York's weather is two hours old, and the background work downloads it again.
        val downloaded = DateFormatter.format(DateFormatter.now() - 7200000)
        WeatherUpdater.getInstance().put(WeatherRecord(Json.parseToJsonElement(
            """{"location":"5128581","request":"current","downloadTime":"$downloaded","nextUpdateTime":{"value":"$downloaded"}}""").jsonObject))
        // A one-time WeatherDownloadWorker for New York's current weather, with locationId,
        // requestId and clientItem as its input data.
        WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(WeatherDownloadWorker::class.java)
            .setInputData(Data.Builder().putString("locationId", "5128581").putString("requestId", "current").putString("clientItem", "test").build()).build())
        // The widget reacts by giving its current weather a new task, which replaces the one saved
        // above.
        waitUntil { weather.task !== task }
    }

    @Test
    fun clockWidgetShowsTimeDateNextAlarmAndWeather() {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        // Exact alarms are allowed so that setAlarmClock takes the alarm, set five hours ahead.
        // PendingIntent needs a mutability flag on current Android.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val inHours = System.currentTimeMillis() + 5 * 3600000L
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(inHours, null), PendingIntent.getBroadcast(app, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE))
        val id = create(ClockWidgetProvider::class.java, R.layout.clock_widget_layout)
        waitUntil { text(view(id), R.id.temperature).endsWith("°") }
        val v = view(id)
        assertEquals("New York", text(v, R.id.location_name))
        // The alarm text uses the device's time format, so the expected text follows the test's
        // locale settings.
        assertEquals(DateFormat.getTimeFormat(app).format(inHours), text(v, R.id.alarm_time))
        assertTrue(text(v, R.id.wind).endsWith(" m/s NW"))
        // The clock follows New York's zone, and the date pattern is read from format12Hour.
        assertEquals("America/New_York", v.find<TextClock>(R.id.clock).timeZone)
        assertEquals("EEE, MMM d", v.find<TextClock>(R.id.date).format12Hour)
    }

    @Test
    fun updateServiceProcessesTheQueuedRefresh() {
        val id = create(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        // The downloads are counted once the location's background work (current and forecast) has
        // run and no download runs that the refresh would join.
        awaitWorkers(2)
        val weather = AppContext.getInstance().widgetManager.getController(id).widgetState.location.weather
        waitUntil { text(view(id), R.id.temperature).endsWith("°") && listOf(weather.current, weather.forecast).none { it.task?.isRunning == true } }
        // Counted before the click, so the last wait proves the refresh made a new /api/weather
        // request.
        val downloads = server.count("/api/weather")
        view(id).find<View>(R.id.btn_refresh).performClick()
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        // The refresh button starts WidgetUpdateService instead of refreshing in place.
        assertEquals(WidgetUpdateService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val queue = AppModel.get().database.taskQueue
        // The queue holds one row: the widget id and the task name "refresh".
        assertEquals(listOf("$id refresh"), queue.selectAll().executeAsList().map { it.widgetId + " " + it.taskName })
        // The queue is checked right after startCommand without waiting, so the service must empty
        // it within this call.
        Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1)
        assertTrue(queue.selectAll().executeAsList().isEmpty())
        waitUntil { server.count("/api/weather") > downloads }
    }

    @Test
    fun pickerListsTheWidgetsAndPinsTheChosenOne() {
        // Pinning is reported as supported, so the picker can ask to pin the chosen widget.
        widgets.setRequestPinAppWidgetSupported(true)
        // Android makes the manifest's providers as the process starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WidgetPicker(activity).showWidgetPicker()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.listView
        // Titles are in adapter order. Position 2, clicked next, is "Forecast".
        assertEquals(listOf("Small", "Medium", "Forecast", "Inspector", "Clock", "Small clock"), (0 until list.adapter.count).map { text(list.adapter.getView(it, null, list), R.id.title) })
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The widget has been added to Home Screen", ShadowToast.getTextOfLatestToast())
        // single fails unless exactly one forecast widget exists. Its id is recorded so
        // deleteWidgets removes it.
        val id = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, ForecastWidgetProvider::class.java)).single().also { ids.add(it) }
        // The system updates the new widget through its provider alone (Robolectric's sendBroadcast would hand it to every provider).
        ForecastWidgetProvider().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ForecastWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The stored entry gets its name once the update has been handled.
        waitUntil { AppContext.getInstance().widgetManager.store.get(id)?.name != null }
        assertEquals("Forecast", AppContext.getInstance().widgetManager.store.get(id)!!.name)
        assertTrue(AppContext.getInstance().widgetManager.getController(id) is ForecastWidgetController)
    }
}
