/*
 * Holds a level and fires onChange, with a null payload, only when the level really changes.
 */
package rs.lib.gl.ui

import events.EventSignal

/**
 * The height on screen below which the landscape conflicts with reading the HUD, -1 when it does
 * not; controls that draw over the landscape listen to onChange.
 */
class ReadConflict {
    val onChange = EventSignal<Any>()
    var conflictLevel = -1
        /**
         * Writable only through setConflictLevel, so every change is announced.
         */
        private set

    fun setConflictLevel(value: Int) {
        if (conflictLevel == value) return
        conflictLevel = value
        onChange.dispatch(null)
    }
}
