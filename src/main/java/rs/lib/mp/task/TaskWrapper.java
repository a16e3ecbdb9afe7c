/*
 * The target is its only child, added without ignoreError, so the target's failure or cancel
 * becomes the wrapper's.
 */
package rs.lib.mp.task;

/**
 * Runs one target task and finishes with it.
 */
public class TaskWrapper extends Task {
    private final Task target;

    public TaskWrapper(Task target) {
        this.target = target;
        add(target);
    }

    public Task getTarget() {
        return target;
    }
}
