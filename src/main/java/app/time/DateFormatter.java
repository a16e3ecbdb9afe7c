package app.time;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class DateFormatter {
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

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
        try {
            return OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            try {
                return LocalDateTime.parse(text).toInstant(ZoneOffset.UTC).toEpochMilli();
            } catch (DateTimeParseException e2) {
                return 0;
            }
        }
    }

    public static int compare(long a, long b) {
        return Long.compare(a, b);
    }
}
