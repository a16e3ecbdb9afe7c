package appview

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.render2.GlSurfaceRenderer
import events.EventSignal
import rs.lib.mp.event.Event
import rs.lib.mp.thread.ThreadController

/**
 * The app's GL surface. onSurfaceCreated fires on the GL thread each time the renderer has made
 * its stage; touches are handed to onGlTouch.
 */
class AppGlSurfaceView(context: Context) : GLSurfaceView(context) {
    @JvmField
    val onSurfaceCreated = EventSignal<Event>()
    @JvmField
    val onGlTouch = EventSignal<MotionEvent>()
    lateinit var renderer: GlSurfaceRenderer
        private set

    val threadController: ThreadController
        get() = renderer.threadController

    val isSurfaceCreated: Boolean
        get() = ::renderer.isInitialized && renderer.isInitialized

    override fun setRenderer(renderer: Renderer) {
        this.renderer = renderer as GlSurfaceRenderer
        super.setRenderer(renderer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        onGlTouch.dispatch(event)
        return true
    }
}
