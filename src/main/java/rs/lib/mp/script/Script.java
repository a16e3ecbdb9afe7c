/*
 * Tracks whether the script is running and whether it plays, and turns start, tick, play changes,
 * cancel and finish into protected do hooks. With a ticker set, the onTick listener stays attached
 * only while both flags are true, and it passes the ticker's deltaMs to tick. finish runs
 * doFinish, then onFinishCallback, then dispatches a FinishEvent to onFinishSignal.
 */
package rs.lib.mp.script;

import app.time.Ticker;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventListener;

/**
 * A behaviour that runs from start until it finishes or is cancelled. It advances by tick(), called
 * by its owner or by its ticker while it plays.
 */
public abstract class Script {
    public interface Listener {
        void onFinish(Script script);
    }

    public static class FinishEvent extends Event {
        public final Script script;

        public FinishEvent(Script script) {
            super("finish");
            this.script = script;
        }
    }

    public final EventDispatcher<FinishEvent> onFinishSignal = new EventDispatcher<>();
    public Listener onFinishCallback;
    private boolean running;
    private boolean cancelled;
    private boolean play = true;
    private Ticker ticker;
    /**
     * Reads the ticker field when it fires, so it always uses the current ticker's delta.
     */
    private final EventListener<Event> onTick = e -> tick(ticker.deltaMs);

    public boolean isRunning() {
        return running;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean value) {
        if (play == value) return;
        play = value;
        // doPlay runs before the ticker listener is attached or detached again.
        doPlay(value);
        updateTicker();
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker value) {
        // Leaves the old ticker before switching; a null value only detaches.
        if (ticker != null) ticker.onTick.remove(onTick);
        ticker = value;
        updateTicker();
    }

    private void updateTicker() {
        if (ticker == null) return;
        boolean want = running && play;
        // Checking has avoids adding the listener twice or removing it needlessly.
        if (want == ticker.onTick.has(onTick)) return;
        if (want) ticker.onTick.add(onTick);
        else ticker.onTick.remove(onTick);
    }

    public void start() {
        // running is raised before doStart, so doStart may finish the script at once; calling
        // start again reruns doStart.
        running = true;
        cancelled = false;
        updateTicker();
        doStart();
    }

    public void tick(long delta) {
        // A paused or stopped script ignores ticks, whoever calls tick.
        if (!running || !play) return;
        doTick(delta);
    }

    public void cancel() {
        if (!running) return;
        // Raised before doCancel and finish, so doFinish and the finish listeners can tell a
        // cancel from a normal end.
        cancelled = true;
        doCancel();
        finish();
    }

    public void finish() {
        if (!running) return;
        // Cleared before any hook runs, so a finish or cancel from inside a hook returns early.
        running = false;
        updateTicker();
        doFinish();
        // The callback hears of the finish before the signal listeners do.
        if (onFinishCallback != null) onFinishCallback.onFinish(this);
        onFinishSignal.dispatch(new FinishEvent(this));
    }

    protected void doStart() {
    }

    protected void doTick(long delta) {
    }

    protected void doPlay(boolean play) {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }
}
