/*
 * Runs a repeating or bounded timer and tells listeners on each tick and at the end. start posts a
 * tick after delay. Each tick counts itself, posts the next one unless the count is reached, and
 * then dispatches. stop bumps generation, which voids ticks already posted, so stop, reset and the
 * final tick need no way to cancel a posted callback.
 */
package app.time;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * Ticks every delay ms on the thread it was made on (through its Looper, or else its thread
 * controller), repeatCount times (0: until stopped), then stops and dispatches onFinished.
 * onTick, tickEvent and event are one signal.
 */
public class DelayTimer {
    /**
     * Ids count up from 1 across all timers made.
     */
    private static int idCounter = 0;

    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public final EventDispatcher<Event> tickEvent = onTick;
    public final EventDispatcher<Event> event = onTick;
    public final EventDispatcher<Event> onFinished = new EventDispatcher<>();

    private final int id;
    private final Handler handler;
    private final ThreadController threadController;
    /**
     * Each posted tick keeps the generation it was posted under and is dropped if stop has changed
     * it since.
     */
    private int generation;
    private long delay;
    private final int repeatCount;
    private long tickCount;
    private long lastTickMs;
    private long deltaMs;
    private boolean running;

    public DelayTimer(long delay) {
        this(delay, 0);
    }

    public DelayTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        id = ++idCounter;
        Looper looper = Looper.myLooper();
        threadController = looper == null ? ThreadController.current() : null;
        // With a Looper the handler uses it; without one the thread's controller is used, and if
        // there is none, the main Looper.
        handler = threadController == null ? new Handler(looper != null ? looper : Looper.getMainLooper()) : null;
    }

    private void schedule() {
        int g = generation;
        Runnable r = () -> {
            if (g == generation) {
                tick();
            }
        };
        if (handler != null) {
            handler.postDelayed(r, delay);
        } else {
            threadController.postDelayed(r::run, delay);
        }
    }

    public int getId() {
        return id;
    }

    public void start() {
        if (running) {
            return;
        }
        // A bounded timer that ran to its end starts counting from zero again.
        if (repeatCount > 0 && tickCount >= repeatCount) {
            tickCount = 0;
        }
        running = true;
        // So the first tick's delta is about one delay.
        lastTickMs = SystemClock.uptimeMillis();
        schedule();
    }

    public void stop() {
        running = false;
        generation++;
    }

    /**
     * Counts from zero again; a running timer waits a whole delay for its next tick.
     */
    public void reset() {
        tickCount = 0;
        if (running) {
            stop();
            start();
        }
    }

    public void dispose() {
        stop();
        onTick.removeAll();
        onFinished.removeAll();
    }

    private void tick() {
        if (!running) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        deltaMs = now - lastTickMs;
        lastTickMs = now;
        tickCount++;
        // With repeatCount 3, ticks 1 and 2 post the next tick and tick 3 stops the timer.
        boolean last = repeatCount > 0 && tickCount >= repeatCount;
        // The next tick is posted before listeners run. A delay that a listener sets therefore
        // applies to the tick after next, while a listener that calls stop still voids it.
        if (!last) {
            schedule();
        } else {
            stop();
        }
        // On the last tick the timer is already stopped, so a listener may start it again.
        onTick.dispatch(new Event("tick"));
        if (last) {
            onFinished.dispatch(new Event("finish"));
        }
    }

    public boolean isRunning() {
        return running;
    }

    public void setRunning(boolean value) {
        if (value) {
            start();
        } else {
            stop();
        }
    }

    public boolean isPlaying() {
        return running;
    }

    public void setPlaying(boolean value) {
        setRunning(value);
    }

    public void setPlay(boolean value) {
        setRunning(value);
    }

    public void setEnabled(boolean value) {
        setRunning(value);
    }

    public long getDelay() {
        return delay;
    }

    /**
     * Applies from the next tick on.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setInterval(long delay) {
        setDelay(delay);
    }

    public long getTickCount() {
        return tickCount;
    }

    /**
     * The ms between the last two ticks.
     */
    public long getDeltaMs() {
        return deltaMs;
    }

    public long getDelta() {
        return deltaMs;
    }
}
