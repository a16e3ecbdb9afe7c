/*
 * Keeps listeners as entries in an ArrayList. Every add alias appends an entry, and every remove
 * alias takes out the first entry whose listener is equal. The same listener can be added twice
 * and is then told twice.
 */
package rs.lib.mp.event

/**
 * A list of listeners, each an EventListener or a function, told of each dispatched value in the
 * order they were added. A listener added once is removed before it is told. The function forms
 * are for Kotlin only, so that a Java lambda is an EventListener.
 */
open class Signal<T> {
    private class Entry(val listener: Any, val once: Boolean) {
        /**
         * Whether the listener's parameter can hold an Event: Kotlin listeners written
         * `onEvent(e: Any)`, `onEvent(e: Event)` or `(Any) -> Unit` refuse null.
         */
        val takesEvent by lazy {
            // This is computed once per entry, on its first dispatch without a value: an
            // EventListener is checked through onEvent and a function through invoke.
            val name = if (listener is EventListener<*>) "onEvent" else "invoke"
            // Bridge methods are skipped because their Object parameter would accept anything; if
            // no method matches, all returns true.
            listener.javaClass.methods.filter { it.name == name && it.parameterCount == 1 && !it.isBridge }
                .all { it.parameterTypes[0].isAssignableFrom(Event::class.java) }
        }
    }

    private val entries = ArrayList<Entry>()

    private fun put(listener: Any, once: Boolean) {
        entries.add(Entry(listener, once))
    }

    private fun take(listener: Any) {
        val i = entries.indexOfFirst { it.listener == listener }
        // Only the first match goes, so a listener added twice needs two removes.
        if (i != -1) entries.removeAt(i)
    }

    fun add(listener: EventListener<*>) = put(listener, false)

    @JvmSynthetic
    fun add(listener: (T) -> Unit) = put(listener, false)

    fun addListener(listener: EventListener<*>) = put(listener, false)

    @JvmSynthetic
    fun addListener(listener: (T) -> Unit) = put(listener, false)

    fun subscribe(listener: EventListener<*>) = put(listener, false)

    @JvmSynthetic
    fun subscribe(listener: (T) -> Unit) = put(listener, false)

    fun addEventListener(listener: EventListener<*>) = put(listener, false)

    fun addOnce(listener: EventListener<*>) = put(listener, true)

    @JvmSynthetic
    fun addOnce(listener: (T) -> Unit) = put(listener, true)

    @JvmSynthetic
    fun subscribeOnce(listener: (T) -> Unit) = put(listener, true)

    @JvmSynthetic
    fun addIfAbsent(listener: (T) -> Unit): Boolean {
        // Returns false and adds nothing when the listener is already present.
        if (has(listener)) return false
        put(listener, false)
        return true
    }

    fun remove(listener: EventListener<*>) = take(listener)

    @JvmSynthetic
    fun remove(listener: (T) -> Unit) = take(listener)

    fun removeListener(listener: EventListener<*>) = take(listener)

    @JvmSynthetic
    fun removeListener(listener: (T) -> Unit) = take(listener)

    fun unsubscribe(listener: EventListener<*>) = take(listener)

    @JvmSynthetic
    fun unsubscribe(listener: (T) -> Unit) = take(listener)

    fun removeEventListener(listener: EventListener<*>) = take(listener)

    fun detach(listener: EventListener<*>) = take(listener)

    fun has(listener: Any): Boolean = entries.any { it.listener == listener }

    fun hasListener(listener: Any): Boolean = has(listener)

    fun contains(listener: Any): Boolean = has(listener)

    /**
     * Listeners removed by an earlier listener during the dispatch are not told. A dispatch without
     * a value hands the listeners that take an Event one plain Event, the others null.
     */
    @JvmOverloads
    fun dispatch(value: T? = null) {
        // An exception thrown by a listener ends the dispatch, and the remaining listeners are not
        // told.
        var event: Event? = null
        // Walking a copy means a listener added during this dispatch waits for the next one.
        for (entry in entries.toTypedArray()) {
            if (!entries.contains(entry)) continue
            // A once entry is removed before its call, so a dispatch made from inside that
            // listener does not reach it again.
            if (entry.once) entries.remove(entry)
            // One Event is made lazily and shared by all event-taking listeners of this dispatch;
            // a non-null value goes to every listener unchanged.
            val v: Any? = if (value == null && entry.takesEvent) event ?: Event("signal").also { event = it } else value
            @Suppress("UNCHECKED_CAST")
            when (val l = entry.listener) {
                is EventListener<*> -> (l as EventListener<Any?>).onEvent(v)
                else -> (l as (Any?) -> Unit)(v)
            }
        }
    }

    @JvmOverloads
    fun dispatchEvent(value: T? = null) = dispatch(value)

    @JvmOverloads
    fun fire(value: T? = null) = dispatch(value)

    operator fun invoke(value: T? = null) = dispatch(value)

    /**
     * removeAll, clear, cancel and dispose all empty the list, and the signal stays usable
     * afterwards.
     */
    fun removeAll() = entries.clear()

    fun clear() = entries.clear()

    fun cancel() = entries.clear()

    fun dispose() = entries.clear()
}
