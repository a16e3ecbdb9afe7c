/*
 * Builds a formatter from the device's 24 hour setting, read afresh on each call to current, so a
 * change shows on the next call.
 */
package app.time;

import android.text.format.DateFormat;

import rs.lib.mp.event.Signal;

/**
 * The time format the device's settings ask for.
 */
public class TimeFormats {
    /**
     * Told when the time format changes.
     */
    public static final Signal<Object> changeSignal = new Signal<>();

    public static TimeFormatter current() {
        return new TimeFormatter(DateFormat.is24HourFormat(app.platform.AppContext.getContext()));
    }
}
