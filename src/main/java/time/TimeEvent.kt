package time

import rs.lib.mp.event.Event

/**
 * A state that starts at an hour of the local day.
 */
class TimeEvent(val hour: Float, val state: String) : Event("time")
