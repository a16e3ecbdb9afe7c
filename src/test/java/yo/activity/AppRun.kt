/*
 * Drives the whole app in tests. It builds MainActivity, sets a home location, and then moves time
 * forward by stepping the main looper 16 ms at a time, draining the GL looper of
 * ShadowGlSurfaceView after each step. onGl queues a block on the GL surface and keeps stepping
 * until the block has run, which lets tests read the GL display tree on its own thread. touch,
 * centerOf, isStarted and hudStands build on these, while describe, screenshot, describeTask and
 * preloadOf dump state for diagnosis. The order is home, then start, then runUntil or onGl, and
 * finish last.
 */
package yo.activity

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import app.core.AppController
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import rs.lib.mp.gl.display.GlSizedObject
import rs.lib.mp.pixi.Point
import rs.lib.mp.pixi.UiUtil
import standin.gl.ShadowGlSurfaceView
import yo.lib.gl.ui.weather.WeatherStatePanel

/**
 * Runs MainActivity under Robolectric (the server stand-in and WorkManager are ServerTest's): the main looper is stepped a frame at a time and the GL
 * stand-in's thread is let go idle in between.
 */
class AppRun(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java)) {
    /**
     * Read from the controller on every access, so after start it is the activity that setup
     * created.
     */
    val activity: MainActivity
        get() = controller.get()

    /**
     * Goes through the main fragment, so it can only be used after start.
     */
    val app: AppController
        get() = activity.getMainFragment().appController

    /**
     * Makes a location the home one, as the device's position of an earlier run would have.
     */
    fun home(id: String, name: String, timeZoneId: String, latitude: Double? = null, longitude: Double? = null): AppRun {
        // Runs whatever is pending on the main looper before the location manager is changed.
        shadowOf(Looper.getMainLooper()).idle()
        val json = kotlinx.serialization.json.buildJsonObject {
            put("id", kotlinx.serialization.json.JsonPrimitive(id))
            put("name", kotlinx.serialization.json.JsonPrimitive(name))
            put("timeZoneId", kotlinx.serialization.json.JsonPrimitive(timeZoneId))
            // Coordinates are stored as strings and only when given. Without them, the location
            // has just an id, a name and a time zone.
            if (latitude != null) put("latitude", kotlinx.serialization.json.JsonPrimitive(latitude.toString()))
            if (longitude != null) put("longitude", kotlinx.serialization.json.JsonPrimitive(longitude.toString()))
        }
        val manager = k9.AppContext.getInstance().model.locationManager
        manager.updateHomeLocation(location.LocationInfo(json))
        // Every test calls home before start, so the app starts with this location already
        // applied.
        manager.apply()
        return this
    }

    fun start(): AppRun {
        controller.setup()
        return this
    }

    /**
     * Steps until the condition holds; false when it did not within timeoutMs of real time.
     */
    fun runUntil(timeoutMs: Long = 30000, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each step moves the looper clock by 16 ms however long
        // it takes in real time. The condition is checked before the first step and after each
        // one.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            if (condition()) return true
            if (System.currentTimeMillis() > deadline) return false
            step()
        }
    }

    fun step() {
        // Advances one 16 ms frame of main-looper time, then drains the GL looper so that work
        // posted to it runs within the same step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        glLooper()?.let { shadowOf(it).idle() }
    }

    private fun glLooper(): Looper? {
        // Until the surface is ready there is no GL looper, so step only moves the main looper.
        if (!app.isSurfaceReady()) return null
        val shadow = Shadow.extract<ShadowGlSurfaceView>(app.view.glSurface)
        return shadow.glLooper
    }

    /**
     * Ends the activity, when a test has not, and its GL thread.
     */
    fun finish() {
        // The looper is taken before destroy runs. An activity that is already destroyed gives
        // none, so no GL thread is quit in that case.
        val gl = if (activity.isDestroyed) null else glLooper()
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        // Lets the work posted by pause, stop and destroy run before the GL thread is ended.
        shadowOf(Looper.getMainLooper()).idle()
        // The GL thread ends once it has run what the app queued, so nothing of it runs on later.
        gl?.quitSafely()
    }

    /**
     * The app counts as started only when all three hold: preload is over, the first frame is
     * ready, and the wait screen is hidden.
     */
    fun isStarted(): Boolean = !app.isPreloading() && app.isFirstFrameReady() && !app.view.taskRunner.waitScreen.isVisible

    /**
     * The weather comes after the start: the forecast panel takes its height and the weather state
     * panel shows while it loads. True once it has come, so that the HUD stays where a finger goes.
     */
    fun hudStands(): Boolean = runUntil {
        onGl {
            val screen = app.view.screen
            screen.forecastPanelController.view.height > 0 && screen.hud.children.none { it is WeatherStatePanel && it.isVisible }
        }
    }

    fun <T> onGl(block: () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps an exception thrown on the GL thread so that getOrThrow rethrows it on
        // the test thread. result stays null until the block has run.
        app.view.glSurface.queueEvent { result = runCatching(block) }
        // The Boolean from runUntil is ignored. If the block did not run within 10 s, checkNotNull
        // fails instead.
        runUntil(10000) { result != null }
        return checkNotNull(result).getOrThrow()
    }

    /**
     * A finger on the GL view: down at the first point, moving through the others, up at the last
     * (a tap for one point).
     */
    fun touch(vararg points: Point) {
        val down = android.os.SystemClock.uptimeMillis()
        // The last point is added again so that the final event is an UP there after the moves.
        // For example, points A and B give DOWN at A, MOVE at B, UP at B, and one point gives DOWN
        // then UP.
        val path = points.toList() + points.last()
        path.forEachIndexed { i, p ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == path.size - 1) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            // Every event shares the down time and comes 20 ms after the one before, with a frame
            // stepped after each so the app handles them one at a time.
            app.view.glSurface.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, p.x, p.y, 0))
            step()
        }
    }

    /**
     * Runs on the GL thread, where the object's size and its transform to global coordinates are
     * read.
     */
    fun centerOf(dob: GlSizedObject): Point = onGl { dob.localToGlobal(Point(dob.width / 2, dob.height / 2)) }

    /**
     * What the app shows: its views, open dialogs and the GL display tree.
     */
    fun describe(): String {
        val sb = StringBuilder("Views:\n")
        describeView(activity.window.decorView, "  ", sb)
        ShadowDialog.getLatestDialog()?.let { sb.append("Dialog: ").append(it).append('\n') }
        // The GL tree is described through onGl, so describe needs a ready surface.
        sb.append("GL display tree:\n").append(onGl { UiUtil.describe(app.view.stage) })
        return sb.toString()
    }

    private fun describeView(view: android.view.View, indent: String, sb: StringBuilder) {
        sb.append(indent).append(view.javaClass.simpleName)
        // Only views that have an id get a resource entry name.
        if (view.id != android.view.View.NO_ID) sb.append(" #").append(view.resources.getResourceEntryName(view.id))
        sb.append(" ").append(view.width).append('x').append(view.height).append('\n')
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) describeView(view.getChildAt(i), "$indent  ", sb)
        }
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        // Width and height are raised to at least 1, because createBitmap rejects zero sizes, as
        // before layout.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // parentFile is null for a bare file name, and then no directory is made.
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun describeTask(t: rs.lib.mp.task.Task, indent: String = ""): String {
    // Writes one line per task with its state flags and error, then its children, each level
    // indented two more spaces.
    val sb = StringBuilder(indent + t + " started=" + t.isStarted + " running=" + t.isRunning + " finished=" + t.isFinished + " error=" + t.error + "\n")
    for (c in t.children) sb.append(describeTask(c, "$indent  "))
    return sb.toString()
}

fun preloadOf(controller: AppController): rs.lib.mp.task.Task? {
    // preloadTask is a private field of AppController read by reflection. The result is null when
    // the controller holds no task.
    val f = AppController::class.java.getDeclaredField("preloadTask")
    f.isAccessible = true
    return f.get(controller) as rs.lib.mp.task.Task?
}
