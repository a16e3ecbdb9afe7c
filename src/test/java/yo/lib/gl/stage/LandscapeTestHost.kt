package yo.lib.gl.stage

import android.os.Looper
import app.moment.MomentModel
import app.platform.AppContext
import app.time.DateFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import location.LocationInfo
import nd.Location
import nd.LocationManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import standin.gl.ShadowGlSurfaceView
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.EngineJobsTest
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.Stage
import rs.lib.mp.pixi.StageRenderer
import rs.lib.mp.pixi.UiUtil
import rs.lib.mp.pixi.GlTestHost
import sound.SoundManager
import store.LandscapeStore
import td.WeatherRecord
import td.WeatherUpdater
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.mp.gl.core.CoreGlStage
import yo.lib.mp.gl.landscape.core.Landscape
import java.time.Duration

/**
 * A landscape host on a GL stage, as the app joins it: its context follows a moment model of a
 * location at a fixed time.
 */
class LandscapeTestHost(time: String, latitude: Double = 55.75, longitude: Double = 37.62) {
    private val id = "test" + ++count
    val gl = GlTestHost(400, 300, object : Stage.StageFactory {
        override fun create(renderer: StageRenderer): Stage = CoreGlStage(renderer)
    })
    lateinit var model: MomentModel
    lateinit var context: LandscapeStore
    lateinit var host: LandscapeHost

    init {
        open.add(this)
        val info = LocationInfo(Json.parseToJsonElement("""{"id":"$id","latitude":"$latitude","longitude":"$longitude","timeZoneId":"UTC"}""").jsonObject)
        val stage = gl.renderer.stage as CoreGlStage
        val texturesTask = gl.onGl { stage.coreTexturesRepo.loadTextures(gl.renderer).also { it.start() } }
        gl.settle()
        check(texturesTask.isSuccess) { "core textures, ${texturesTask.error}" }
        gl.onGl {
            // The location is known already, so it downloads nothing.
            val location = Location(LocationManager(AppContext.getContext()), "test")
            for ((field, value) in listOf("resolvedId" to id, "info" to info)) {
                Location::class.java.getDeclaredField(field).apply { isAccessible = true }.set(location, value)
            }
            model = MomentModel(location, "test")
            model.moment.setTime(DateFormatter.parse(time))
            model.start()
            context = LandscapeStore(gl.renderer, model, SoundManager(AppContext.getContext(), "sound"))
            host = LandscapeHost(context)
            host.setSize(400f, 300f)
            stage.addChild(host)
        }
        gl.settle()
    }

    /**
     * Loads the landscape by id, path or uri, as the app does, and shows it.
     */
    fun open(id: String): Landscape {
        val task = gl.onGl { LandscapeLoadTaskFactory.build(context, id).also { it.start() } }
        gl.settle()
        check(task.isSuccess) { "landscape $id, ${task.error}" }
        gl.onGl {
            host.landscape = task.landscape
            host.setContentPlay(true)
        }
        gl.settle()
        return task.landscape
    }

    fun weather(json: String) {
        val record = """{"location":"$id","request":"current","downloadTime":"2024-01-01T00:00:00Z","weather":$json}"""
        gl.onGl {
            WeatherUpdater.getInstance().put(WeatherRecord(Json.parseToJsonElement(record).jsonObject))
            model.location.obtainDelta().weather = true
            model.location.apply()
        }
        gl.settle()
    }

    fun setTime(time: String) {
        gl.onGl {
            model.moment.setTime(DateFormatter.parse(time))
            model.moment.apply()
        }
        gl.settle()
    }

    /**
     * Lets ms of time pass, in ticks of the landscape's frame timer.
     */
    fun play(ms: Long) {
        repeat((ms / 16).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            gl.settle()
        }
    }

    fun find(path: String): DisplayObject? = gl.onGl { UiUtil.findChild(host.landscape.view.contentDob, path) }

    /**
     * Presses and releases a finger over the middle of the object.
     */
    fun tap(dob: DisplayObject) {
        gl.onGl {
            val p = dob.localToGlobal(Point(0f, 0f))
            val stage = gl.renderer.stage
            stage.handleTouchEvent(EngineJobsTest.TestTouch(PixiEvent.ACTION_TOUCH_PRESS, p.x, p.y), 0L)
            stage.handleTouchEvent(EngineJobsTest.TestTouch(PixiEvent.ACTION_TOUCH_RELEASE, p.x, p.y), 0L)
        }
        gl.settle()
    }

    /**
     * Stops the landscape and its GL thread, so that nothing of it runs on in later tests.
     */
    fun close() {
        gl.onGl {
            host.setContentPlay(false)
            host.dispose()
            model.dispose()
        }
        Shadow.extract<ShadowGlSurfaceView>(gl.view).glLooper.quitSafely()
    }

    companion object {
        private var count = 0
        private val open = ArrayList<LandscapeTestHost>()

        fun closeAll() {
            open.forEach { it.close() }
            open.clear()
        }
    }
}
