/*
 * Short wrappers over android.util.Log, where messages without a tag go under "app" and pairs such
 * as d and debug, or i and info, do the same thing. An error passed as a throwable is logged as
 * its full stack trace text.
 */
package core

import java.io.PrintWriter
import java.io.StringWriter

object Log {
    private const val TAG = "app"

    @JvmStatic
    fun d(message: String) = android.util.Log.d(TAG, message)

    @JvmStatic
    fun d(tag: String, message: String) = android.util.Log.d(tag, message)

    @JvmStatic
    fun debug(message: String) = android.util.Log.d(TAG, message)

    @JvmStatic
    fun i(message: String) = android.util.Log.i(TAG, message)

    @JvmStatic
    fun info(message: String) = android.util.Log.i(TAG, message)

    @JvmStatic
    fun infoTagged(tag: String, message: String) = android.util.Log.i(tag, message)

    @JvmStatic
    fun w(message: String) = android.util.Log.w(TAG, message)

    @JvmStatic
    fun error(message: String) = android.util.Log.e(TAG, message)

    @JvmStatic
    fun error(e: Throwable) = android.util.Log.e(TAG, getStackTrace(e))

    @JvmStatic
    fun getStackTrace(e: Throwable?): String {
        // A null throwable gives an empty string rather than a trace.
        if (e == null) return ""
        val writer = StringWriter()
        e.printStackTrace(PrintWriter(writer))
        return writer.toString()
    }
}
