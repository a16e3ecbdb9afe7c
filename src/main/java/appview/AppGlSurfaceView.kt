/*
 * Wraps a GLSurfaceView so its renderer is kept typed and touches reach the GL stage. Touches go
 * to onGlTouch on the UI thread. They are then copied and posted to the renderer's thread
 * controller, where the stage reads them through TouchEvent, which serves MotionEvent's pointer
 * data.
 */
package appview

import android.content.Context
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import app.render2.GlSurfaceRenderer
import events.EventSignal
import rs.lib.mp.event.Event
import rs.lib.mp.pixi.PixiEvent
import rs.lib.mp.thread.ThreadController

/**
 * The app's GL surface. onSurfaceCreated fires on the GL thread each time the renderer has made
 * its stage; touches are handed to onGlTouch, then to the stage on the GL thread.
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

    /**
     * False until setRenderer has run and the renderer reports itself initialized; it guards the
     * threadController read in onTouchEvent.
     */
    val isSurfaceCreated: Boolean
        get() = ::renderer.isInitialized && renderer.isInitialized

    override fun setRenderer(renderer: Renderer) {
        // Any renderer that is not a GlSurfaceRenderer throws here.
        this.renderer = renderer as GlSurfaceRenderer
        super.setRenderer(renderer)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        onGlTouch.dispatch(event)
        // No copy is posted before the surface exists or after the thread controller is disposed.
        if (isSurfaceCreated && !threadController.isDisposed()) {
            // The event is recycled once this returns, so the GL thread gets a copy.
            val copy = MotionEvent.obtain(event)
            threadController.post {
                val stage = renderer.stage
                // The copy is recycled whether or not a live stage took it.
                if (!stage.isDisposed()) stage.handleTouchEvent(TouchEvent(copy), copy.eventTime)
                copy.recycle()
            }
        }
        // Taking every event keeps the gesture's later moves and its up coming to this view.
        return true
    }

    /**
     * A touch as the stage reads it: the action codes of MotionEvent are the types of PixiEvent.
     */
    private class TouchEvent(private val event: MotionEvent) : PixiEvent(event.actionMasked, event.x, event.y, event.eventTime) {
        override val pointerCount: Int
            get() = event.pointerCount

        override val actionIndex: Int
            get() = event.actionIndex

        init {
            nativeEvent = event
        }

        override fun getPointerId(index: Int): Int = event.getPointerId(index)

        override fun getPointerX(index: Int): Float = event.getX(index)

        override fun getPointerY(index: Int): Float = event.getY(index)

        /**
         * The number of pointers down while the pointer of the id is one of them, else -1.
         */
        override fun getIntValue(index: Int): Int = if (event.findPointerIndex(index) == -1) -1 else event.pointerCount
    }
}
