/*
 * An Event whose data field is filled at construction from the data argument.
 */
package rs.lib.mp.event

open class DataEvent(type: String, data: Any?) : Event(type) {
    init {
        this.data = data
    }
}
