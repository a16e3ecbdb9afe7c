/*
 * setValue dispatches only when the new value differs by equals from the current one, so setting
 * the same value twice tells listeners once.
 */
package rs.lib.mp.event

/**
 * A value that tells its listeners the new value when it changes.
 */
class ObservableValue<T>(private var value: T) : Signal<T>() {
    fun get(): T = value

    fun getValue(): T = value

    fun setValue(value: T) {
        if (this.value == value) return
        this.value = value
        dispatch(value)
    }
}
