package app.glthread

import android.opengl.GLSurfaceView
import rs.lib.mp.thread.ThreadController

/**
 * Runs posted work on a GLSurfaceView's GL thread, the thread that creates it.
 */
class GlThreadController(private val view: GLSurfaceView) : ThreadController() {
    private val thread = Thread.currentThread()

    override fun post(f: () -> Unit) {
        view.queueEvent { f() }
    }

    override fun checkThread() {
        check(Thread.currentThread() === thread) { "Wrong thread, expected ${thread.name}, found ${Thread.currentThread().name}" }
    }
}
