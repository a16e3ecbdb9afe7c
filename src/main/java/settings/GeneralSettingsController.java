/*
 * Stores one id and signals on each real change; only subclasses and the package can set it.
 */
package settings;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The home location: the id of the location the device's position gave, null while unknown;
 * homeEvent tells when it changes.
 */
public class GeneralSettingsController {
    public final Signal<Event> homeEvent = new Signal<>();
    private String homeId;

    public String getHomeId() {
        return homeId;
    }

    protected void setHomeId(String id) {
        // A null-safe equality check: setting the same id again, or null twice, dispatches
        // nothing.
        if (id == null ? homeId == null : id.equals(homeId)) {
            return;
        }
        homeId = id;
        homeEvent.dispatch(Event.change());
    }
}
