/*
 * Races a timer against one child; whichever ends first ends the task, and doFinish stops the
 * timer.
 */
package rs.lib.mp.task;

import app.time.DelayTimer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

/**
 * Finishes with its target, or gives up and finishes after the timeout while the target goes on.
 */
public class TimeoutTask extends Task {
    private final DelayTimer timer;
    private final EventListener<Event> onTimeout = e -> done();

    public TimeoutTask(long timeoutMs, Task target) {
        timer = new DelayTimer(timeoutMs, 1);
        add(target);
    }

    @Override
    protected void doStart() {
        // The listener and timer are set before super.doStart, which may finish at once and run
        // doFinish; in the other order the timer would outlive the task.
        timer.onTick.add(onTimeout);
        timer.start();
        super.doStart();
    }

    @Override
    protected void doFinish(TaskEvent event) {
        timer.stop();
        timer.onTick.remove(onTimeout);
    }
}
