/*
 * Builds the time bar on the first call and reuses it afterwards. requestView hooks the bar's
 * motion and the moment's delta signal, then sets the cursor and the temperatures; view and
 * timeBar both go through it. The bar's phase spans two days from today's start in the moment's
 * zone, both for moving the moment and for placing the cursor.
 */
package app.landscape

import app.core.AppController
import app.moment.MomentDelta
import app.time.DateFormatter
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Point
import weather.WeatherText
import yo.lib.gl.ui.timeBar.TimeBar
import kotlin.math.abs

/**
 * Makes the time bar of the HUD on first request. The bar spans today and tomorrow of the moment's
 * zone; a tap or a sideways swipe on it moves the moment to the time under the finger, and a time
 * before now makes it live again. Other drags go on to the HUD. Under its hours it shows the
 * temperatures of the location's forecast.
 */
class TimeBarController(private val app: AppController) {
    private var bar: TimeBar? = null
    private var pressX = 0f
    private var pressY = 0f
    private var isSwiping = false

    private val onMotion = EventListener<PixiEvent> { e ->
        if (e.isPressType()) {
            pressX = e.x
            pressY = e.y
            isSwiping = false
        } else if (e.isMove() && !isSwiping && e.isHandledOrStopped) {
            // The direction is chosen once per gesture, on the first handled move: more across
            // than down makes it a swipe.
            isSwiping = abs(e.x - pressX) > abs(e.y - pressY)
        }
        // A tap is a release that nothing handled.
        val tap = e.type == PixiEvent.ACTION_TOUCH_RELEASE && !e.isHandledOrStopped
        if (isSwiping || tap) moveTime(e.x, e.y) else e.bubbles = true
        if (e.isRelease()) isSwiping = false
    }

    private val onMomentChange = EventListener<DeltaEvent> { e ->
        update()
        val delta = e.delta as MomentDelta
        if (delta.all || delta.weather) updateTemperatures()
    }

    val view: TimeBar
        get() = requestView()

    val timeBar: TimeBar
        get() = requestView()

    fun requestView(): TimeBar = bar ?: TimeBar().also {
        bar = it
        it.isInteractive = true
        it.onMotion.add(onMotion)
        app.model.momentModel.deltaSignal.add(onMomentChange)
        update()
        updateTemperatures()
    }

    private fun todayStart(): Long {
        val moment = app.model.momentModel.moment
        return DateFormatter.dayStart(DateFormatter.nowInZone(moment.getTimeZone()))
    }

    private fun moveTime(x: Float, y: Float) {
        val view = checkNotNull(bar)
        val phase = view.phaseAt(view.globalToLocal(Point(x, y)).x)
        val moment = app.model.momentModel.moment
        // Phase 0 is today's start and phase 1 is two days later, so phase 0.75 gives the start
        // plus 36 hours.
        val time = todayStart() + (phase * 2 * DAY_MS).toLong()
        if (time <= DateFormatter.nowInZone(moment.getTimeZone())) moment.setLive() else moment.setLocalTime(time)
        moment.apply()
    }

    private fun update() {
        val moment = app.model.momentModel.moment
        // The cursor shows where the moment's local time falls within the two days, clamped: a
        // moment 12 hours after today's start gives 0.25.
        bar?.cursorPhase = ((moment.getLocalTime() - todayStart()) / (2f * DAY_MS)).coerceIn(0f, 1f)
    }

    /**
     * Today's and tomorrow's temperatures at 3, 9, 15 and 21 o'clock, none where the forecast has
     * none.
     */
    private fun updateTemperatures() {
        val bar = bar ?: return
        val moment = app.model.momentModel.moment
        val today = todayStart()
        val repository = app.model.momentModel.location.weather.repository
        bar.temperatureLayer.setTemperatures((0 until 8).map { i ->
            val time = DateFormatter.fromZone(DateFormatter.addHours(today, 3f + 6 * i), moment.getTimeZone())
            // A missing sample gives an empty label, so the list always has eight entries.
            repository.sampleAt(time)?.let { WeatherText.formatTemperature(it.weather, false, false) } ?: ""
        })
    }

    fun dispose() {
        // After dispose, requestView builds a new bar with fresh subscriptions.
        app.model.momentModel.deltaSignal.remove(onMomentChange)
        bar?.dispose()
        bar = null
    }

    companion object {
        private const val DAY_MS = 24 * 3600000L
    }
}
