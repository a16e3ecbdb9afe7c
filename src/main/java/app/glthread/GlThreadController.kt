/*
 * post queues work onto the view's GL thread. postDelayed waits on the view's UI message queue and
 * then posts, so the delay is a minimum. requestFrame asks for one render. Construct this on the
 * GL thread, since isCurrentThread compares against the constructing thread.
 */
package app.glthread

import android.opengl.GLSurfaceView
import core.Callback
import rs.lib.mp.thread.ThreadController

/**
 * Runs posted work on a GLSurfaceView's GL thread, the thread that creates this controller.
 */
class GlThreadController(private val view: GLSurfaceView) : ThreadController() {
    private val thread = Thread.currentThread()

    override fun post(callback: Callback) {
        view.queueEvent { callback.run() }
    }

    override fun postDelayed(callback: Callback, delayMs: Long) {
        view.postDelayed({ post(callback) }, delayMs)
    }

    override fun isCurrentThread(): Boolean = Thread.currentThread() === thread

    override fun requestFrame() = view.requestRender()
}
