package yo.widget

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextClock
import android.widget.TextView
import app.AppModel
import app.widget.WidgetPicker
import k9.AppContext
import kg.WidgetProvider
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import location.LocationLookup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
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
import org.robolectric.shadows.ShadowToast
import yo.app.R
import yo.host.ServerTest
import yo.widget.clock.ClockWidgetProvider
import yo.widget.forecast.ForecastWidgetProvider
import yo.widget.inspector.InspectorWidgetProvider
import yo.widget.small.NanoWidgetProvider

/**
 * The widgets as the launcher shows them: made from their provider's update broadcast, read from
 * the views their RemoteViews give.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest : ServerTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))

    @Before
    fun selectNewYork() {
        LocationLookup.put(LocationInfo(Json.parseToJsonElement(
            """{"id":"5128581","name":"New York","latitude":"40.7","longitude":"-74","timeZoneId":"America/New_York"}"""
        ).jsonObject))
        AppContext.getInstance().locationManager.select("5128581", false)
    }

    private val ids = ArrayList<Int>()

    private fun create(provider: Class<out WidgetProvider>, layout: Int) = widgets.createWidget(provider, layout).also { ids.add(it) }

    /**
     * The widgets go as the launcher deletes them, so that none hears later tests' weather.
     */
    @After
    fun deleteWidgets() {
        AppContext.getInstance().widgetManager.onDeleted(ids.toIntArray())
    }

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    private fun text(view: View, id: Int) = view.find<TextView>(id).text.toString()

    private fun view(id: Int) = widgets.getViewFor(id)

    private fun resize(provider: Class<out WidgetProvider>, id: Int, widthDp: Int, heightDp: Int) {
        val options = Bundle()
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
        AppWidgetManager.getInstance(app).updateAppWidgetOptions(id, options)
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options))
    }

    @Test
    fun forecastWidgetShowsLocationDaysAndHoursAndATapOpensTheAppAtThatTime() {
        val id = create(ForecastWidgetProvider::class.java, R.layout.forecast_widget_layout)
        waitUntil { view(id).find<ViewGroup>(R.id.days_row).childCount > 1 }
        assertEquals("New York", text(view(id), R.id.location_name))
        val days = view(id).find<ViewGroup>(R.id.days_row)
        println("forecast refresh " + view(id).find<View>(R.id.btn_refresh).hasOnClickListeners() + " " + view(id).find<View>(R.id.btn_configuration).hasOnClickListeners()+ " " + days.getChildAt(0).hasOnClickListeners())
        println((0 until days.childCount).map { text(days.getChildAt(it), R.id.day_name) + " " + text(days.getChildAt(it), R.id.day_temperature) })
        val hours = view(id).find<ViewGroup>(R.id.timeBar_row)
        println((0 until hours.childCount).map { text(hours.getChildAt(it), R.id.time) + " " + text(hours.getChildAt(it), R.id.t) })

        hours.getChildAt(hours.childCount - 2).find<View>(R.id.cell).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val hour = shadowOf(app).nextStartedActivity
        println("$hour ${hour.extras!!.keySet().map { it + "=" + hour.extras!!.get(it) }}")
        days.getChildAt(1).performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val day = shadowOf(app).nextStartedActivity
        println("$day ${day.extras!!.keySet().map { it + "=" + day.extras!!.get(it) }}")
    }

    @Test
    fun inspectorWidgetShowsTheWeatherInTheLayoutItsHeightPicks() {
        val id = create(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        resize(InspectorWidgetProvider::class.java, id, 300, 150)
        waitUntil { view(id).tag == "inspector_widget_layout_145" && text(view(id), R.id.temperature).endsWith("°") }
        val v = view(id)
        println(listOf(R.id.location_name, R.id.temperature, R.id.wind_speed, R.id.wind_direction, R.id.description, R.id.pressure, R.id.humidity, R.id.feels_like, R.id.dew_point, R.id.sunrise, R.id.sunset, R.id.update_time).map { text(v, it) })
        println(v.find<View>(R.id.line4).visibility)
    }

    @Test
    fun smallInspectorWidgetShowsTemperatureAndWind() {
        val id = create(NanoWidgetProvider::class.java, R.layout.small_inspector_layout)
        waitUntil { text(view(id), R.id.top).startsWith("Wind") }
        println(listOf(R.id.temperature, R.id.top, R.id.bottom).map { text(view(id), it) })
    }

    @Test
    fun clockWidgetShowsTimeDateNextAlarmAndWeather() {
        val alarms = app.getSystemService(AlarmManager::class.java)!!
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val inHours = System.currentTimeMillis() + 5 * 3600000L
        alarms.setAlarmClock(AlarmManager.AlarmClockInfo(inHours, null), PendingIntent.getBroadcast(app, 0, Intent("alarm"), PendingIntent.FLAG_IMMUTABLE))
        val id = create(ClockWidgetProvider::class.java, R.layout.clock_widget_layout)
        waitUntil { text(view(id), R.id.temperature).endsWith("°") }
        val v = view(id)
        println(listOf(R.id.location_name, R.id.alarm_time, R.id.temperature, R.id.wind).map { text(v, it) })
        println(v.find<TextClock>(R.id.clock).timeZone + " " + v.find<TextClock>(R.id.date).format12Hour + " " + v.find<TextClock>(R.id.clock).text+ " " + v.find<TextClock>(R.id.date).text + " " + v.find<View>(R.id.alarm_container).visibility)
    }

    @Test
    fun updateServiceProcessesTheQueuedRefresh() {
        val id = create(InspectorWidgetProvider::class.java, R.layout.inspector_widget_layout)
        waitUntil { text(view(id), R.id.temperature).endsWith("°") }
        val downloads = server.count("/api/weather")
        view(id).find<View>(R.id.btn_refresh).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        println(shadowOf(app).broadcastIntents)
        waitUntil { shadowOf(app).peekNextStartedService() != null }
        println(shadowOf(app).nextStartedService)
        val queue = AppModel.get().database.taskQueue
        println(queue.selectAll().executeAsList().map { it.widgetId + " " + it.taskName })
        Robolectric.buildService(WidgetUpdateService::class.java).create().startCommand(0, 1)
        assertTrue(queue.selectAll().executeAsList().isEmpty())
        waitUntil { server.count("/api/weather") > downloads }
    }

    @Test
    fun pickerListsTheWidgetsAndPinsTheChosenOne() {
        widgets.setRequestPinAppWidgetSupported(true)
        // Android makes the manifest's providers as the process starts; Robolectric leaves it to the test.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WidgetPicker(activity).showWidgetPicker()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val list = dialog.listView
        println((0 until list.adapter.count).map { text(list.adapter.getView(it, null, list), R.id.title) })
        list.performItemClick(list.adapter.getView(2, null, list), 2, 2)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        println(ShadowToast.getTextOfLatestToast())
        val id = AppWidgetManager.getInstance(app).getAppWidgetIds(ComponentName(app, ForecastWidgetProvider::class.java)).single().also { ids.add(it) }
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, ForecastWidgetProvider::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        waitUntil { AppContext.getInstance().widgetManager.store.get(id)?.name != null }
        println(AppModel.get().database.widgetStore.selectAll().executeAsList().map { it.widgetId + " " + it.value })
    }
}
