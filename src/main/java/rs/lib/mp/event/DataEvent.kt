package rs.lib.mp.event

class DataEvent(type: String, data: Any?) : Event(type) {
    init {
        this.data = data
    }
}
