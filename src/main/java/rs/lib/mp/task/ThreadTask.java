/*
 * Runs a callback through a post to another thread and ends there: done() after it returns,
 * errorFinish() if it throws.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.RsError;
import rs.lib.mp.thread.ThreadController;

/**
 * Runs its callback on the given thread; an exception thrown by the callback fails the task.
 */
public class ThreadTask extends Task {
    private final ThreadController threadController;
    private final core.Callback callback;

    public ThreadTask(ThreadController threadController, core.Callback callback) {
        this.threadController = threadController;
        this.callback = callback;
    }

    /**
     * Does not call super.doStart, so children added to it never start.
     */
    @Override
    protected void doStart() {
        threadController.post(() -> {
            // A task that was cancelled before the post ran skips the callback.
            if (!isRunning()) {
                return Unit.INSTANCE;
            }
            try {
                callback.run();
            } catch (RuntimeException e) {
                // Only a RuntimeException is caught; its message becomes the RsError's message.
                errorFinish(new RsError("error", e.getMessage()));
                return Unit.INSTANCE;
            }
            done();
            return Unit.INSTANCE;
        });
    }
}
