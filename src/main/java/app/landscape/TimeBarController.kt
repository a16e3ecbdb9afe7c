package app.landscape

import app.core.AppController
import app.moment.MomentDelta
import app.time.DateFormatter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import weather.WeatherText
import yo.lib.gl.ui.timeBar.TimeBar

/**
 * Makes the time bar of the HUD on first request and shows under its hours the temperatures of the
 * location's forecast.
 */
class TimeBarController(private val app: AppController) {
    private var bar: TimeBar? = null

    private val onModelChange = EventListener<DeltaEvent> { e ->
        val delta = e.delta as MomentDelta
        if (delta.all || delta.weather) updateTemperatures()
    }

    init {
        app.model.momentModel.deltaSignal.add(onModelChange)
    }

    val view: TimeBar
        get() = requestView()

    val timeBar: TimeBar
        get() = requestView()

    fun requestView(): TimeBar = bar ?: TimeBar().also {
        bar = it
        updateTemperatures()
    }

    /**
     * Today's and tomorrow's temperatures at 3, 9, 15 and 21 o'clock, none where the forecast has
     * none.
     */
    private fun updateTemperatures() {
        val bar = bar ?: return
        val moment = app.model.momentModel.moment
        val today = DateFormatter.dayStart(DateFormatter.nowInZone(moment.getTimeZone()))
        val repository = app.model.momentModel.location.weather.repository
        bar.temperatureLayer.setTemperatures((0 until 8).map { i ->
            val time = DateFormatter.fromZone(DateFormatter.addHours(today, 3f + 6 * i), moment.getTimeZone())
            repository.sampleAt(time)?.let { WeatherText.formatTemperature(it.weather, false, false) } ?: ""
        })
    }

    fun dispose() {
        app.model.momentModel.deltaSignal.remove(onModelChange)
        bar?.dispose()
        bar = null
    }
}
