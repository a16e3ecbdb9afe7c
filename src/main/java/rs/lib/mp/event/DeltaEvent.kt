/*
 * Copies another event's type name and stores delta both as data and as its own field.
 */
package rs.lib.mp.event

class DeltaEvent(event: Event, @JvmField val delta: Any?) : DataEvent(event.typeName, delta)
