/*
 * Checks that DateRange includes both its start and its end, rejects one millisecond outside
 * either bound, and prints as two UTC ISO times joined by " - ".
 */
package app.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateRangeTest {
    @Test
    public void containsBothBounds() {
        long start = DateFormatter.parse("2020-06-01T00:00:00Z");
        long end = DateFormatter.parse("2020-06-02T00:00:00Z");
        DateRange range = new DateRange(start, end);
        assertTrue(range.contains(start));
        assertTrue(range.contains(end));
        assertFalse(range.contains(start - 1));
        assertFalse(range.contains(end + 1));
        assertEquals("2020-06-01T00:00:00Z - 2020-06-02T00:00:00Z", range.toString());
    }
}
