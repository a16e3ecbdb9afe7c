/*
 * Hosts the app's GlSurfaceRenderer in a Robolectric activity and runs test code on the GL thread.
 * onGl queues a block on the view and waits for it, carrying back its result or exception. settle
 * and frame let posted GL work and requested renders finish, and loadAtlas starts a load on that
 * thread and waits for it.
 */
package rs.lib.mp.pixi

import android.app.Activity
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import app.render2.GlSurfaceRenderer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A GLSurfaceView with the app's GlSurfaceRenderer in an activity; work runs on the GL thread.
 */
class GlTestHost(
    width: Int = 400,
    height: Int = 300,
    factory: Stage.StageFactory = object : Stage.StageFactory {
        /**
         * The default factory builds a plain Stage for the renderer.
         */
        override fun create(renderer: StageRenderer): Stage = Stage(renderer)
    },
) {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val view = GLSurfaceView(activity)
    val renderer = GlSurfaceRenderer("test", view, factory)

    init {
        view.setRenderer(renderer)
        // Frames are drawn only when requested, so rendering happens only through frame().
        view.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
        activity.setContentView(view, ViewGroup.LayoutParams(width, height))
        // Idling the main looper lets the activity lay out the view, which the GL thread needs
        // before it answers queued events.
        shadowOf(Looper.getMainLooper()).idle()
        settle()
    }

    fun <T> onGl(block: () -> T): T {
        var result: Result<T>? = null
        val latch = CountDownLatch(1)
        view.queueEvent {
            // runCatching keeps an exception from skipping countDown. The exception is rethrown in
            // the caller by getOrThrow.
            result = runCatching(block)
            latch.countDown()
        }
        // Fails the test instead of hanging when the GL thread does not run the block within 10
        // seconds.
        check(latch.await(10, TimeUnit.SECONDS)) { "GL thread did not answer" }
        return result!!.getOrThrow()
    }

    /** Lets work that posts further work to the GL thread finish. */
    fun settle() {
        // Each empty block queues behind whatever the GL thread already holds, so five round trips
        // let work that re-posts itself a few times run out.
        repeat(5) { onGl { } }
    }

    fun frame() {
        view.requestRender()
        settle()
    }

    fun loadAtlas(path: String): TextureAtlas {
        // The load starts on the GL thread. settle waits for it, and a failed load stops the test
        // with the task's error.
        val task = onGl { TextureAtlasLoadTask(renderer, path, 2).also { it.start() } }
        settle()
        check(task.isSuccess) { "atlas $path not loaded, ${task.error}" }
        return task.atlas
    }
}
