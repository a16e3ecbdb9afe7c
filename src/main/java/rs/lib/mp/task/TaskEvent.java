/*
 * An event of type "task" that carries the task that fired it on start, progress or finish.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

public class TaskEvent extends Event {
    private final Task task;

    public TaskEvent(Task task) {
        super("task");
        this.task = task;
    }

    public Task getTask() {
        return task;
    }
}
