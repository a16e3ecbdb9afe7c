/*
 * Wraps one TapListener: add hands each tap event from the object to the handler, and remove stops
 * the listener.
 */
package rs.lib.mp.gl.display

import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PixiEvent

/**
 * Taps on one display object, see [TapListener].
 */
class EventRegistry {
    fun interface Handler {
        fun handle(e: PixiEvent)
    }

    private val listener = TapListener()

    fun add(dob: DisplayObject, handler: Handler) = listener.listen(dob) { handler.handle(it) }

    fun remove() = listener.stop()
}
