/*
 * One run at a time lives in the running flag, which start sets and cancel or the last tick
 * clears. The timer is made on the first start and reused afterwards. Subclasses bind the tween to
 * a real property through readValue and writeValue.
 */
package animation;

import android.os.SystemClock;

import app.time.DelayTimer;

/**
 * Moves a value from where it is when started to the target over the duration, in equal steps of
 * time, on a 16 ms timer of the starting thread. Cancelling (stop, finish) leaves the value where it
 * is; cancel and the natural end both tell onAnimationEnd, cancel tells onAnimationCancel first.
 */
public class Tween extends Animation {
    private float from;
    private float to;
    private long duration = 300;
    private long startMs;
    private boolean running;
    private DelayTimer timer;

    /**
     * Without an override, the start value is the target itself, so every written value equals the
     * target.
     */
    protected float readValue() {
        return to;
    }

    protected void writeValue(float value) {
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long ms) {
        duration = ms;
    }

    public float getTargetValue() {
        return to;
    }

    public void setTargetValue(float value) {
        to = value;
    }

    public void setTarget(float value) {
        setTargetValue(value);
    }

    public void setValue(float value) {
        setTargetValue(value);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isPlaying() {
        return running;
    }

    /** Starts again from the current value; a running tween is cancelled first. */
    public void start() {
        // The earlier run gets its cancel and end callbacks before this run's start callback.
        if (running) cancel();
        from = readValue();
        startMs = SystemClock.uptimeMillis();
        running = true;
        // The tick listener is added only when the timer is made, so restarts do not stack
        // listeners.
        if (timer == null) {
            timer = new DelayTimer(16);
            timer.onTick.add(e -> tick());
        }
        timer.start();
        dispatchStart();
        // With no duration, the first tick runs now and writes the target at once, so the run ends
        // before start returns.
        if (duration <= 0) tick();
    }

    public void play() {
        start();
    }

    public void cancel() {
        if (!running) return;
        running = false;
        timer.stop();
        dispatchCancel();
        dispatchEnd();
    }

    public void stop() {
        cancel();
    }

    public void finish() {
        cancel();
    }

    private void tick() {
        if (!running) return;
        // Progress is elapsed time over duration, capped at 1. With duration 300 and 150 ms gone,
        // t is 0.5, so a tween from 0 to 10 writes 5.
        float t = duration <= 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startMs) / (float) duration);
        writeValue(from + (to - from) * t);
        if (t < 1f) return;
        running = false;
        timer.stop();
        dispatchEnd();
    }
}
