/*
 * Checks timing on the main looper with Robolectric's virtual clock. A DelayTimer ticks a set
 * number of times and then finishes. A ThreadJob runs only after start and on its controller's
 * thread. Actions queued on the main ThreadController run in order, either when the queue is
 * flushed or later when the looper runs.
 */
package rs.lib.mp.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.time.DelayTimer;
import core.Clock;
import core.ThreadManager;

@RunWith(RobolectricTestRunner.class)
public class ThreadTest {
    /**
     * Each test gets a new instance, so count starts at 0 in every test.
     */
    private int count;

    @Test
    public void timerTicksItsCountThenStops() {
        // A delay of 100 ms and three ticks. 250 ms covers the ticks due at 100 and 200 ms only.
        DelayTimer timer = new DelayTimer(100, 3);
        int[] finished = new int[1];
        timer.onTick.add(e -> count++);
        timer.onFinished.add(e -> finished[0]++);
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(2, count);
        // Any amount of further time adds just the third tick and one finish event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, count);
        assertEquals(1, finished[0]);
        assertFalse(timer.isRunning());
    }

    @Test
    public void jobRunsOnceOnItsThreadAfterStart() {
        ThreadController main = ThreadManager.instance.getMainThreadController();
        // The test runs on the main thread, so the current controller is the main one.
        assertSame(main, Clock.currentThreadController());
        ThreadJob job = new ThreadJob(() -> {
            main.checkThread();
            count++;
        }, "test");
        // Invalidating before start schedules nothing, so the count stays at 0.
        job.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, count);
        job.start();
        // After start, the invalidation runs the job once on the looper. checkThread inside the
        // job confirms that it ran on the main thread.
        job.invalidate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count);
    }

    @Test
    public void queuedActionsRunOnceInOrderAtFlushOrOnTheirThread() {
        ThreadController main = ThreadManager.instance.getMainThreadController();
        StringBuilder order = new StringBuilder();
        main.queue(() -> {
            order.append('a');
            return kotlin.Unit.INSTANCE;
        });
        main.queue(() -> {
            order.append('b');
            return kotlin.Unit.INSTANCE;
        });
        // The flush runs a then b right away. The idle that follows does not run them a second
        // time.
        main.getQueue().flush();
        shadowOf(Looper.getMainLooper()).idle();
        main.queue(() -> {
            order.append('c');
            return kotlin.Unit.INSTANCE;
        });
        // c was only queued and has not run yet. It runs on the next idle of the looper.
        assertEquals("ab", order.toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("abc", order.toString());
    }
}
