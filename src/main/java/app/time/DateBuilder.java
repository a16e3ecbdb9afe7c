/*
 * Wraps a UTC calendar, so the fields set on it are the UTC fields that DateFormatter's getters
 * read back.
 */
package app.time;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Builds a local time (see DateFormatter) from java.util.Calendar fields, such as
 * set(Calendar.YEAR, 2018).
 */
public class DateBuilder {
    /**
     * UTC, so setting HOUR_OF_DAY to 9 gives a time whose UTC hour is 9.
     */
    private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public DateBuilder(long time) {
        calendar.setTimeInMillis(time);
    }

    public void set(int field, int value) {
        calendar.set(field, value);
    }

    public long getTimeMillis() {
        return calendar.getTimeInMillis();
    }
}
