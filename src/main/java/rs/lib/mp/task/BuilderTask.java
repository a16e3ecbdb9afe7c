/*
 * Makes its child only once the task runs, in a post to the given thread.
 */
package rs.lib.mp.task;

import kotlin.Unit;
import rs.lib.mp.thread.ThreadController;

/**
 * Builds its task on the given thread and finishes with it.
 */
public class BuilderTask extends Task {
    private final ThreadController threadController;
    private final TaskBuilder builder;

    public BuilderTask(ThreadController threadController, TaskBuilder builder) {
        this.threadController = threadController;
        this.builder = builder;
    }

    @Override
    protected void doStart() {
        // Marks children as started, so the later add() starts the built child at once; a plain
        // Task does not finish while it has no children.
        super.doStart();
        threadController.post(() -> {
            if (isRunning()) {
                add(builder.build());
            }
            return Unit.INSTANCE;
        });
    }
}
