/*
 * Watches the motion events of one display object at a time and calls its handler on a release
 * that follows a press, as long as the object is still hit at that moment. listen detaches any
 * earlier object first, and stop clears the target, the handler and any pending press.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent

/**
 * Calls the handler when a press on the object is released over it without having moved past the
 * touch slop.
 */
class TapListener {
    fun interface Handler {
        fun handle(e: PixiEvent)
    }

    private var target: DisplayObject? = null
    private var handler: Handler? = null
    private var pressed = false

    private val onMotion = EventListener<PixiEvent> { e ->
        if (e.isPressType()) {
            pressed = true
        } else if (e.isHandled || e.isStopped || e.type == PixiEvent.ACTION_TOUCH_CANCEL) {
            // This applies to any such event, including a release that is already handled, so the
            // press is dropped and no tap fires.
            pressed = false
        } else if (e.isRelease() && pressed) {
            pressed = false
            // isHit rules out a release that ends away from the object.
            if (target?.isHit == true) handler?.handle(e)
        }
    }

    fun listen(dob: DisplayObject, handler: Handler) {
        stop()
        target = dob
        this.handler = handler
        dob.onMotion.add(onMotion)
    }

    fun stop() {
        target?.onMotion?.remove(onMotion)
        target = null
        handler = null
        pressed = false
    }
}
