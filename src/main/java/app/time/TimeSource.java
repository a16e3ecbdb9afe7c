/*
 * Holds a time its owner pushes in; tick sets the time first, so listeners read the new value.
 */
package app.time;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

/**
 * A clock that its owner sets with tick(); the listeners of onTick read the new time.
 */
public class TimeSource {
    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public long time;

    public void tick(long time) {
        this.time = time;
        onTick.dispatch(new Event("tick"));
    }
}
