/*
 * Follows one HourOfDay through its onChange and picks the TimeEvent in effect from the list
 * sorted by hour. onChange fires only when the picked event object changes. setTime moves the
 * listener from the old HourOfDay to the new one, and nothing is picked until a time is set.
 */
package time

import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener

/**
 * The state of a daily schedule at the current hour: the state of the last event that began at or
 * before it, or of the day's last event before the first one.
 */
class FireMonitor {
    val onChange = EventDispatcher<TimeEvent>()
    private var events: List<TimeEvent> = emptyList()
    private var time: HourOfDay? = null
    private var current: TimeEvent? = null
    private val onTimeChange = EventListener<Any> { update() }

    fun getState(): String? = current?.state

    fun setEvents(value: List<TimeEvent>) {
        events = value.sortedBy { it.hour }
        update()
    }

    fun setTime(value: HourOfDay) {
        time?.onChange?.remove(onTimeChange)
        time = value
        value.onChange.add(onTimeChange)
        update()
    }

    private fun update() {
        val hour = time?.value ?: return
        // For example, with events at 6 and 20, hour 3 has no event at or before it, so it falls
        // back to the 20 event carried over from the previous evening; hour 12 gives the 6 event.
        // An empty list gives null.
        val event = events.lastOrNull { it.hour <= hour } ?: events.lastOrNull()
        // Compares by identity, so a new list with new event objects dispatches again even for the
        // same hours.
        if (event === current) return
        current = event
        onChange.dispatch(event)
    }

    fun dispose() {
        time?.onChange?.remove(onTimeChange)
        onChange.removeAll()
    }
}
