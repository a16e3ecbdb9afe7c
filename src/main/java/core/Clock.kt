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

    @JvmStatic
    fun get(): ThreadController = ThreadManager.instance.mainThreadController

    @JvmStatic
    val instance: ThreadController
        get() = get()

    @JvmStatic
    fun instance(): ThreadController = get()

    @JvmStatic
    fun main(): ThreadController = get()

    @JvmStatic
    fun getThreadController(): ThreadController = get()

    @JvmStatic
    fun getThread(): ThreadController = get()

    @JvmStatic
    fun getDispatcher(): ThreadController = get()

    @JvmStatic
    fun getWorker(): ThreadController = get()

    /**
     * Starts from now, as a local time in the device's zone.
     */
    @JvmStatic
    fun createDateBuilder(): DateBuilder = DateBuilder(DateFormatter.toLocalTime(now()))
}
