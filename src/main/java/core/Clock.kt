/*
 * Wall-clock time and thread lookups in one place. The three time getters all return
 * System.currentTimeMillis(), and getThreadController always returns the main thread controller.
 */
package core

import app.time.DateBuilder
import app.time.DateFormatter
import rs.lib.mp.thread.ThreadController

/**
 * The time, and the controllers of threads: the clock thread is the main thread.
 */
object Clock {
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    @JvmStatic
    fun currentTimeMs(): Long = now()

    @JvmStatic
    fun currentTimeMillis(): Long = now()

    @JvmStatic
    fun getCurrentThreadId(): Long = Thread.currentThread().id

    @JvmStatic
    fun currentThreadController(): ThreadController? = ThreadController.current()

    /**
     * Unlike currentThreadController, the result does not depend on the calling thread.
     */
    @JvmStatic
    fun getThreadController(): ThreadController = ThreadManager.instance.mainThreadController

    /**
     * Starts from now, as a local time in the device's zone.
     */
    @JvmStatic
    fun createDateBuilder(): DateBuilder = DateBuilder(DateFormatter.toLocalTime(now()))
}
