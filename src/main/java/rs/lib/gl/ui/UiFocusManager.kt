/*
 * Passes a key to the onFocusedKey listeners only while focused is set, then returns the event's
 * consumed flag; false means nothing is focused or no listener took it.
 */
package rs.lib.gl.ui

import input.GlKeyEvent
import rs.lib.mp.event.EventDispatcher

/**
 * Routes keys to the focused control, which consumes the ones it handles.
 */
class UiFocusManager {
    val onFocusedKey = EventDispatcher<GlKeyEvent>()
    var focused: Any? = null

    fun handleKeyEvent(e: GlKeyEvent): Boolean {
        if (focused == null) return false
        onFocusedKey.dispatch(e)
        return e.consumed
    }
}
