/*
 * Carries a selected location id and moment in an event of type "locationChanged"; both are fixed
 * when the event is made.
 */
package k9;

import rs.lib.mp.event.Event;
import rs.lib.mp.time.Moment;

/**
 * A location and moment selected in a widget.
 */
public class LocationChangedEvent extends Event {
    public final String locationId;
    public final Moment moment;

    public LocationChangedEvent(String locationId, Moment moment) {
        super("locationChanged");
        this.locationId = locationId;
        this.moment = moment;
    }
}
