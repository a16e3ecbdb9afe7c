/*
 * Holds a millisecond range that includes both ends, compared through DateFormatter. A zero or
 * reversed bound is logged as an error but still stored.
 */
package app.time;

import core.Log;

final public class DateRange {
    public long start;
    public long end;

    public DateRange(long start, long end) {
        if(start == 0 || end == 0) Log.error("DateRange(), parameters are missing");
        if(start > end) Log.error("DateRange(), \"start\" is more than \"end\"");
        this.start = start;
        this.end = end;
    }

    final public boolean contains(long momentMs) {
        return DateFormatter.compare(momentMs, start) >= 0 && DateFormatter.compare(momentMs, end) <= 0;
    }

    @Override
    public String toString() {
        return DateFormatter.format(start) + " - " + DateFormatter.format(end);
    }
}
