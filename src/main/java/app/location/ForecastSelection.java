/*
 * Holds the selected location id and its own Moment instance. select stores the id, assigns the
 * given moment into that instance, and then dispatches a LocationChangedEvent on onChange, which
 * changeEvent refers to as well.
 */
package app.location;

import app.time.DateFormatter;
import k9.LocationChangedEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.Moment;

/**
 * The location and moment last selected in a forecast widget, which the other widgets follow.
 * Each selection is told as a LocationChangedEvent.
 */
public class ForecastSelection {
    public final Signal<Event> onChange = new Signal<>();
    public final Signal<Event> changeEvent = onChange;
    private String locationId;
    private final Moment moment = new Moment();

    public String getLocationId() {
        return locationId;
    }

    public Moment getMoment() {
        return moment;
    }

    public void select(String locationId, Moment moment) {
        this.locationId = locationId;
        this.moment.assign(moment);
        onChange.dispatch(new LocationChangedEvent(locationId, this.moment));
    }

    /**
     * The selected day, in days from today at the selected location; 0 while the moment is live.
     */
    public int getDayFor(int widgetId) {
        if (moment.isLive()) {
            return 0;
        }
        float zone = moment.getTimeZone();
        // Compares the selected local time with now in the same zone, so the device's own zone
        // plays no part.
        return (int) DateFormatter.daysBetween(moment.getLocalTime(), DateFormatter.nowInZone(zone));
    }
}
