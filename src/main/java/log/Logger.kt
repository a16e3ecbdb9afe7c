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
        synchronized(values) { values[key] = value.toString() }
    }

    @JvmStatic
    fun setKey(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun setString(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun setBoolean(key: String, value: Boolean) = setValue(key, value)

    @JvmStatic
    fun setInt(key: String, value: Int) = setValue(key, value)

    @JvmStatic
    fun setExtra(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun logInt(key: String, value: Int) = setValue(key, value)

    @JvmStatic
    fun logString(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun debug(key: String, value: Any?) = setValue(key, value)

    @JvmStatic
    fun report(e: Throwable) {
        val keys = synchronized(values) { values.entries.joinToString("\n") { it.key + "=" + it.value } }
        Log.error("report: " + Log.getStackTrace(e) + keys)
    }

    @JvmStatic
    fun logException(e: Throwable) = report(e)

    @JvmStatic
    fun error(e: Throwable) = report(e)

    @JvmStatic
    fun captureException(e: Throwable) = report(e)

    @JvmStatic
    fun recordException(e: Throwable) = report(e)

    @JvmStatic
    fun reportException(e: Throwable) = report(e)

    @JvmStatic
    fun exception(e: Throwable) = report(e)

    @JvmStatic
    fun warn(e: Throwable) = report(e)

    @JvmStatic
    fun logError(e: Throwable) = report(e)
}
