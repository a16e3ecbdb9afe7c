/*
 * Checks DateFormatter's static helpers on epoch-millisecond times. The helpers shift times into
 * and out of a zone given as a fractional hour offset, and read calendar fields from the shifted
 * value. They also count days across midnight and before 1970, and handle the unset value. A
 * "local" time here is UTC millis plus the offset, so fields read from it are local fields.
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateFormatterTest {
    private static final long HOUR = 3600000L;

    @Test
    public void fieldsOfLocalTimes() {
        // Wednesday 2020-07-01 22:30 UTC is 01:30 on Thursday in UTC+3
        long utc = DateFormatter.parse("2020-07-01T22:30:00Z");
        // Adding 3 h to 22:30 UTC on July 1 gives 01:30 on July 2.
        long local = DateFormatter.inZone(utc, 3f);
        assertEquals(1, DateFormatter.hourOf(local));
        assertEquals(30, DateFormatter.minuteOf(local));
        // One hour plus 30/60 gives 1.5.
        assertEquals(1.5f, DateFormatter.fractionalHour(local), 0f);
        // Thursday reads as 5, so the week counts Sunday as 1.
        assertEquals(5, DateFormatter.dayOfWeek(local));
        assertEquals(2, DateFormatter.dayOfMonth(local));
        // July reads as 6, so months count from zero.
        assertEquals(6, DateFormatter.month(local));
        assertEquals(utc, DateFormatter.fromZone(local, 3f));
        // dayStart drops the time of day and keeps 00:00 of the local date.
        assertEquals(DateFormatter.parse("2020-07-02T00:00:00Z"), DateFormatter.dayStart(local));
        // 2.5 h is 5 × 3,600,000 / 2 = 9,000,000 ms.
        assertEquals(local + 5 * HOUR / 2, DateFormatter.addHours(local, 2.5f));
    }

    @Test
    public void daysBetweenCountsDates() {
        long now = DateFormatter.parse("2020-07-01T23:00:00Z");
        // 23:00 plus 2 h is 01:00 on the next date, which counts as 1 even though only 2 h passed.
        assertEquals(1, DateFormatter.daysBetween(now + 2 * HOUR, now));
        // 22 h back is 01:00 on the same date and gives 0, while 24 h back is 23:00 on June 30 and
        // gives -1.
        assertEquals(0, DateFormatter.daysBetween(now - 22 * HOUR, now));
        assertEquals(-1, DateFormatter.daysBetween(now - 24 * HOUR, now));
        // before 1970 the days still count down
        assertEquals(-1, DateFormatter.daysBetween(-1, 0));
    }

    @Test
    public void todayAndUnsetTimes() {
        assertTrue(DateFormatter.isToday(DateFormatter.now()));
        assertFalse(DateFormatter.isToday(DateFormatter.now() - 48 * HOUR));
        // Time 0 is never today.
        assertFalse(DateFormatter.isToday(0));
        // parse(null) yields the unset value, and unparseable text such as "soon" yields 0.
        assertTrue(DateFormatter.isUnset(DateFormatter.parse(null)));
        assertEquals(0, DateFormatter.parse("soon"));
    }
}
