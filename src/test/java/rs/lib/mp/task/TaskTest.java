/*
 * Checks the Task life cycle. Success, error or cancel each reach both the finish callback and the
 * finish signal exactly once, and later finish calls change nothing. A CompositeTask runs children
 * in parallel, starts a successive child only after the earlier ones finish, fails on a child
 * error unless that error is ignored, and passes its cancel down to its children.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.mp.RsError;

public class TaskTest {
    /**
     * Index 0 counts finish-callback calls and index 1 counts finish-signal calls. Each test gets
     * a new instance, so the counts start at zero.
     */
    private final int[] calls = new int[2];

    /**
     * Attaches both counters to a task and returns it for chaining.
     */
    private <T extends Task> T counted(T task) {
        task.setOnFinishCallback(e -> calls[0]++);
        task.onFinishSignal.add(e -> calls[1]++);
        return task;
    }

    @Test
    public void eachOutcomeReachesListenersOnce() {
        ParallelTask ok = counted(new ParallelTask());
        ok.start();
        ok.done();
        ok.done();
        // The repeated done and the cancel come after the task has finished, so they neither
        // change its outcome nor fire listeners again.
        ok.cancel();
        assertTrue(ok.isSuccess());
        assertEquals(1, calls[0]);
        assertEquals(1, calls[1]);

        RsError error = new RsError("error", "broken");
        ParallelTask failed = counted(new ParallelTask());
        failed.start();
        failed.errorFinish(error);
        // done after errorFinish leaves the error in place and the task unsuccessful.
        failed.done();
        assertSame(error, failed.getError());
        assertFalse(failed.isSuccess());

        ParallelTask cancelled = counted(new ParallelTask());
        cancelled.start();
        cancelled.cancel();
        // An error after the cancel is ignored, and the task stays cancelled.
        cancelled.errorFinish(error);
        assertTrue(cancelled.isCancelled());
        assertFalse(cancelled.isSuccess());
        // Three tasks, each finished once, so each counter reads 3.
        assertEquals(3, calls[0]);
        assertEquals(3, calls[1]);
    }

    @Test
    public void compositeFinishesAfterItsLastChild() {
        CompositeTask composite = counted(new CompositeTask());
        ParallelTask a = new ParallelTask();
        ParallelTask b = new ParallelTask();
        ParallelTask after = new ParallelTask();
        composite.add(a);
        composite.add(b);
        // The "successive" child waits until a and b have finished before it starts.
        composite.add(after, false, "successive");
        composite.start();
        assertTrue(a.isRunning());
        assertFalse(after.isStarted());
        a.done();
        b.done();
        assertTrue(after.isRunning());
        // The composite is not finished while its successive child is still running.
        assertFalse(composite.isFinished());
        after.done();
        assertTrue(composite.isSuccess());
        assertEquals(1, calls[1]);

        CompositeTask empty = new CompositeTask();
        empty.start();
        // A composite with no children succeeds as soon as it starts.
        assertTrue(empty.isSuccess());
    }

    @Test
    public void compositeFailsWhenChildFailsUnlessItsErrorIsIgnored() {
        CompositeTask composite = counted(new CompositeTask());
        ParallelTask optional = new ParallelTask();
        ParallelTask required = new ParallelTask();
        ParallelTask other = new ParallelTask();
        // Passing true lets the composite ignore this child's error and keep running.
        composite.add(optional, true);
        composite.add(required);
        composite.add(other);
        composite.start();
        optional.errorFinish(new RsError("error", "ignored"));
        assertTrue(composite.isRunning());
        RsError error = new RsError("error", "fatal");
        required.errorFinish(error);
        // The composite fails with the same error object as the child.
        assertSame(error, composite.getError());
        assertEquals(1, calls[1]);

        CompositeTask cancelled = new CompositeTask();
        ParallelTask child = new ParallelTask();
        cancelled.add(child);
        cancelled.start();
        // Cancelling the composite also cancels its running child.
        cancelled.cancel();
        assertTrue(child.isCancelled());
        assertTrue(cancelled.isCancelled());
    }
}
