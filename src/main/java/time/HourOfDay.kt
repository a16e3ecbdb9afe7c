/*
 * Holds an hour value and dispatches onChange only when an assignment actually changes it;
 * assigning the same value is silent.
 */
package time

import rs.lib.mp.event.EventDispatcher

/**
 * The local time of day in hours, 0 to 24.
 */
class HourOfDay {
    val onChange = EventDispatcher<Any>()
    var value = 0f
        set(v) {
            if (field == v) return
            field = v
            onChange.dispatch(null)
        }
}
