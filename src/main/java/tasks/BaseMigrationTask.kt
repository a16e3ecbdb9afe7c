/*
 * Base class for one-shot migration tasks built on Task's start-and-finish cycle.
 */
package tasks

import rs.lib.mp.task.Task

/**
 * A migration runs doRun() only when doNeed() says there is something to move, and then finishes
 * with done() itself; with nothing to move it finishes at once.
 */
abstract class BaseMigrationTask<T> : Task() {
    protected abstract fun doNeed(): Boolean

    protected abstract fun doRun()

    /**
     * When doNeed() is true, the task stays running until doRun() or something it starts calls
     * done().
     */
    override fun doStart() {
        if (doNeed()) {
            doRun()
        } else {
            done()
        }
    }
}
