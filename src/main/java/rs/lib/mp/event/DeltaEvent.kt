package rs.lib.mp.event

class DeltaEvent(event: Event, @JvmField val delta: Any?) : Event(event.typeName)
