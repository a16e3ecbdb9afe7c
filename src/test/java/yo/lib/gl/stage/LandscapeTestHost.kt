/*
 * Starts the app with London as home, waits until it has started and sets its moment to the given
 * time. The helpers then open landscapes, put weather records, move the clock, find display
 * objects and tap them. Each helper reaches the app through onGl, on the GL thread, and ends by
 * stepping frames with play, so the change has landed before the test looks at it. Every host
 * joins a shared list, which closeAll finishes and empties.
 */
package yo.lib.gl.stage

import app.moment.MomentModel
import app.time.DateFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.EngineJobsTest
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.UiUtil
import store.LandscapeStore
import td.WeatherRecord
import td.WeatherUpdater
import yo.activity.AppRun
import yo.lib.mp.gl.landscape.core.Landscape

/**
 * The running app started in London, its moment set to a fixed time.
 */
class LandscapeTestHost(time: String) {
    val run = AppRun().home("2643743", "London", "Europe/London", 51.5085, -0.1257).start()
    val model: MomentModel
        get() = run.app.model.momentModel
    val host: LandscapeHost
        get() = run.app.view.landscapeHost
    val context: LandscapeStore
        get() = host.context

    init {
        // Joined before the start check, so closeAll still finishes a host whose start times out.
        open.add(this)
        // runUntil gives false when the app never starts, and check turns that into an
        // IllegalStateException reading "app start".
        check(run.runUntil { run.isStarted() }) { "app start" }
        setTime(time)
    }

    fun <T> onGl(block: () -> T): T = run.onGl(block)

    /**
     * Opens the landscape by id, path or uri, as the app does, and waits until it shows.
     */
    fun open(id: String): Landscape {
        onGl { run.app.openLandscape(id, false) }
        // The id check keeps the wait from ending on whatever landscape was showing before the
        // call.
        check(run.runUntil { onGl { host.landscape.info?.id == id && host.landscape.isInitialised() } }) { "landscape $id" }
        // 100 ms is six frames of 16 ms.
        play(100)
        return onGl { host.landscape }
    }

    /**
     * Puts a current weather, or with request "forecast" a forecast whose json is its intervals.
     */
    fun weather(json: String, request: String = "current") {
        val id = onGl { model.location.resolvedId }
        // Any request other than "current" files the json under "intervals". The json is spliced
        // in unquoted, so it must already be valid JSON.
        val key = if (request == "current") "weather" else "intervals"
        val record = """{"location":"$id","request":"$request","downloadTime":"2024-01-01T00:00:00Z","$key":$json}"""
        onGl { WeatherUpdater.getInstance().put(WeatherRecord(Json.parseToJsonElement(record).jsonObject)) }
        play(50)
    }

    fun setTime(time: String) {
        onGl {
            model.moment.setTime(DateFormatter.parse(time))
            model.moment.apply()
        }
        play(50)
    }

    /**
     * Lets ms of time pass, in frames.
     */
    fun play(ms: Long) = repeat((ms / 16).toInt()) { run.step() }

    fun find(path: String): DisplayObject? = onGl { UiUtil.findChild(host.landscape.view.contentDob, path) }

    /**
     * Presses and releases a finger over the middle of the object.
     */
    fun tap(dob: DisplayObject) {
        onGl {
            val p = dob.localToGlobal(Point(0f, 0f))
            val stage = run.app.view.stage
            // A press and a release at the same point with the same timestamp reach the stage as a
            // tap with no movement.
            stage.handleTouchEvent(EngineJobsTest.TestTouch(PixiEvent.ACTION_TOUCH_PRESS, p.x, p.y), 0L)
            stage.handleTouchEvent(EngineJobsTest.TestTouch(PixiEvent.ACTION_TOUCH_RELEASE, p.x, p.y), 0L)
        }
        play(50)
    }

    companion object {
        private val open = ArrayList<LandscapeTestHost>()

        fun closeAll() {
            open.forEach { it.run.finish() }
            open.clear()
        }
    }
}
