/*
 * Merges invalidate() calls into posted runs of the callback, on the controller of the thread that
 * made the job, or on the main controller when that thread has none.
 */
package rs.lib.mp.thread

import core.Callback
import core.ThreadManager

/**
 * Runs its callback once on the thread it was made on after one or more invalidate() calls, but
 * only while started.
 */
class ThreadJob(private val callback: Callback, private val name: String) {
    private val threadController = ThreadController.current() ?: ThreadManager.instance.mainThreadController
    private var started = false
    private var invalid = false
    /**
     * At most one runner post is pending; the runner clears this first, so an invalidate() during
     * the callback posts again.
     */
    private var posted = false
    private var disposed = false

    private val runner = Callback {
        posted = false
        if (started && invalid && !disposed) {
            invalid = false
            callback.run()
        }
    }

    fun start() {
        started = true
        if (invalid) schedule()
    }

    fun invalidate() {
        if (disposed) return
        invalid = true
        if (started) schedule()
    }

    private fun schedule() {
        if (posted) return
        posted = true
        threadController.post(runner)
    }

    /**
     * Drops a pending run; a later invalidate() schedules again.
     */
    fun cancel() {
        // A runner already posted still runs but finds nothing to do.
        invalid = false
    }

    fun dispose() {
        cancel()
        disposed = true
    }

    override fun toString(): String = "ThreadJob($name)"
}
