/*
 * Keeps a moment ticking on the current thread's controller, or on the main one, by re-posting one
 * callback timed to minute boundaries until disposed.
 */
package app.moment

import app.time.DateFormatter
import core.Callback
import core.ThreadManager
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Moment

/**
 * Moves a live moment on: its listeners are told at the start of each minute.
 */
class MomentController(private val moment: Moment) {
    private val threadController = ThreadController.current() ?: ThreadManager.instance.mainThreadController
    private var disposed = false

    private val tick: Callback = Callback {
        if (disposed) return@Callback
        if (moment.isLive()) moment.tick()
        schedule()
    }

    init {
        schedule()
    }

    private fun schedule() {
        // At 45300 ms past a minute this waits 14700 ms; exactly on a boundary it waits a full
        // 60000, never 0.
        threadController.postDelayed(tick, MINUTE - DateFormatter.now() % MINUTE)
    }

    fun dispose() {
        // A callback that is already posted still runs once, sees the flag and stops without
        // rescheduling.
        disposed = true
    }

    companion object {
        private const val MINUTE = 60000L
    }
}
