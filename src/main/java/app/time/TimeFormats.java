package app.time;

import android.text.format.DateFormat;

/**
 * The time format the device's settings ask for.
 */
public class TimeFormats {
    public static TimeFormatter current() {
        return new TimeFormatter(DateFormat.is24HourFormat(app.platform.AppContext.getContext()));
    }

    public static TimeFormatter getInstance() {
        return current();
    }
}
