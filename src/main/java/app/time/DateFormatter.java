/*
 * Converts between ms times and ISO text, moves times into zones as local times, and reads date
 * and clock fields from them. The zone methods add an offset to make a local time. The getters,
 * dayStart and formatDate then work on its UTC fields, so a caller first moves a time into its
 * zone and then reads it. Only isToday takes a true time. All methods are static and keep no
 * state.
 */
package app.time;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.TimeZone;

/**
 * Times are ms since 1970. A local time is a time moved by its zone's offset, so that its UTC
 * fields (hour, day...) are the local ones; the field getters here read UTC fields. A zone given
 * as a float is an offset in hours. 0 stands for a time that is not set.
 */
public final class DateFormatter {
    /**
     * The Z is literal text; withZone(UTC) makes the written fields UTC ones.
     */
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter ISO_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(ZoneOffset.UTC);
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    private DateFormatter() {
    }

    /**
     * An ISO 8601 UTC time, such as 2020-06-01T12:00:00Z.
     */
    public static String format(long ms) {
        return ISO.format(Instant.ofEpochMilli(ms));
    }

    /**
     * Reads an ISO 8601 time; one without an offset is UTC. Gives 0 for text that is not a time.
     */
    public static long parse(String text) {
        if (text == null) return 0;
        try {
            // Takes text with an offset, such as 2020-06-01T12:00:00Z or
            // 2020-06-01T14:00:00+02:00, which are the same instant.
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                // Text without an offset, such as 2020-06-01T12:00:00, is read as UTC.
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e2) {
                return 0;
            }
        }
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static boolean isUnset(long time) {
        return time == 0;
    }

    public static boolean isUndefined(long time) {
        return time == 0;
    }

    public static String formatDate(long time) {
        return ISO_DATE.format(Instant.ofEpochMilli(time));
    }

    public static String formatTime(long time) {
        return format(time);
    }

    /**
     * Whether the time falls on today's date in the device's zone.
     */
    public static boolean isToday(long time) {
        ZoneId zone = ZoneId.systemDefault();
        // The time is taken as a true instant and moved into the device's zone, so pass it before
        // toLocalTime, not after.
        return Instant.ofEpochMilli(time).atZone(zone).toLocalDate().equals(LocalDate.now(zone));
    }

    /**
     * The time in the device's zone, as a local time.
     */
    public static long toLocalTime(long time) {
        // getOffset includes daylight saving at that instant: in a zone at UTC+2 this adds
        // 7200000.
        return time + TimeZone.getDefault().getOffset(time);
    }

    /**
     * The time in the named zone, as a local time; a zone that is not known counts as UTC.
     */
    public static long setZone(long time, String zoneId) {
        return time + TimeZone.getTimeZone(zoneId).getOffset(time);
    }

    public static long inZone(long time, float zone) {
        // A zone of 5.5 adds 19800000 ms; the cast drops any fraction of a ms.
        return time + (long) (zone * HOUR);
    }

    public static long fromZone(long localTime, float zone) {
        return localTime - (long) (zone * HOUR);
    }

    /**
     * The local time now in the zone.
     */
    public static long nowInZone(float zone) {
        return inZone(now(), zone);
    }

    /**
     * Same as nowInZone: the time of day is kept, not cut to midnight.
     */
    public static long getLocalDate(float zone) {
        return nowInZone(zone);
    }

    /**
     * Now, hours ahead.
     */
    public static long offsetToMillis(float hours) {
        return addHours(now(), hours);
    }

    public static long addHours(long time, float hours) {
        return time + (long) (hours * HOUR);
    }

    public static long dayStart(long time) {
        // floorDiv also rounds down before 1970: -1 gives -86400000, the midnight before.
        return Math.floorDiv(time, DAY) * DAY;
    }

    public static long floorToDay(long time) {
        return dayStart(time);
    }

    /**
     * Whole days from b's date to a's date.
     */
    public static long daysBetween(long a, long b) {
        // Counts midnights crossed, not 24 hour spans: 00:30 and the 23:30 before it are 1 day
        // apart.
        return Math.floorDiv(a, DAY) - Math.floorDiv(b, DAY);
    }

    private static ZonedDateTime utc(long time) {
        return Instant.ofEpochMilli(time).atZone(ZoneOffset.UTC);
    }

    public static int hourOf(long time) {
        return utc(time).getHour();
    }

    public static int getHours(long time) {
        return hourOf(time);
    }

    public static int minuteOf(long time) {
        return utc(time).getMinute();
    }

    public static int getMinutes(long time) {
        return minuteOf(time);
    }

    public static int second(long time) {
        return utc(time).getSecond();
    }

    public static float fractionalHour(long time) {
        // Hours since the day started, so 13:30 gives 13.5.
        return (time - dayStart(time)) / (float) HOUR;
    }

    /**
     * 1 for Sunday to 7 for Saturday.
     */
    public static int dayOfWeek(long time) {
        // java.time counts Monday 1 to Sunday 7; the shift maps Sunday's 7 to 1 and Monday's 1 to
        // 2.
        return utc(time).getDayOfWeek().getValue() % 7 + 1;
    }

    public static int dayOfMonth(long time) {
        return utc(time).getDayOfMonth();
    }

    /**
     * 0 for January to 11 for December.
     */
    public static int month(long time) {
        // java.time counts months from 1.
        return utc(time).getMonthValue() - 1;
    }
}
