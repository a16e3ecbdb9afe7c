/*
 * Relays frame time: tick stores the frame's ms and then tells listeners, so deltaMs read during
 * dispatch is this frame's; it is kept until the next tick.
 */
package app.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * A frame clock: its owner calls tick() once a frame with the ms since the last frame, and the
 * listeners of onTick read it as deltaMs.
 */
public class Ticker {
    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public long deltaMs;

    public long getElapsedMs() {
        return deltaMs;
    }

    public void tick(long deltaMs) {
        this.deltaMs = deltaMs;
        onTick.dispatch(new Event("tick"));
    }
}
