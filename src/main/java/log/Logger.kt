/*
 * Pairs are kept under a lock on the map and appended one per line after the stack trace. warn()
 * reports just as report() does.
 */
package log

import core.Log

/**
 * Crash reporter: keeps the last value of each key and writes them with every reported exception.
 */
object Logger {
    private val values = LinkedHashMap<String, String>()

    val instance: Logger
        get() = this

    @JvmStatic
    fun setValue(key: String, value: Any?) {
        // A null value is kept as "null"; setting a key again keeps its first place in the order.
        synchronized(values) { values[key] = value.toString() }
    }

    @JvmStatic
    fun report(e: Throwable) {
        val keys = synchronized(values) { values.entries.joinToString("\n") { it.key + "=" + it.value } }
        Log.error("report: " + Log.getStackTrace(e) + keys)
    }

    @JvmStatic
    fun warn(e: Throwable) = report(e)
}
