/*
 * Helpers that turn calendar time-zone ids and instants into zones and epoch milliseconds. When an
 * id is blank or cannot be resolved, they fall back to the zone from
 * CalendarParsingContext.zone().
 */
package de.teltedex.caldavmail.protocol;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.Locale;

public final class CalendarDates {

    /**
     * STRICT resolution rejects impossible dates such as 30 February instead of adjusting them.
     * 'uuuu' is the proleptic year, which STRICT needs because 'yyyy' would also require an era to
     * resolve.
     */
    static final DateTimeFormatter LOCAL_DATE_TIME = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmss", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);

    /**
     * Same layout with a trailing offset; pattern letter X accepts 'Z' for UTC as well as numeric
     * offsets such as +01.
     */
    static final DateTimeFormatter UTC_DATE_TIME = DateTimeFormatter.ofPattern("uuuuMMdd'T'HHmmssX", Locale.ROOT)
            .withResolverStyle(ResolverStyle.STRICT);

    private CalendarDates() {
    }

    /**
     * A blank id, or one that CalendarTimeZones.resolve rejects with DateTimeException, yields the
     * context zone; other exceptions propagate. A null id throws NullPointerException at isBlank.
     */
    public static ZoneId zoneOrLocal(String timeZoneId) {
        if (timeZoneId.isBlank()) {
            return CalendarParsingContext.zone();
        }
        try {
            return CalendarTimeZones.resolve(timeZoneId);
        } catch (DateTimeException zoneIsNotAvailable) {
            return CalendarParsingContext.zone();
        }
    }

    /**
     * Returns UTC midnight of the local date the instant falls on in the resolved zone. For
     * example, 23:30 UTC seen in a UTC+1 zone is 00:30 on the next local day, so the result is
     * that next day's 00:00 UTC.
     */
    public static long dayInUtc(long epochMillis, String timeZoneId) {
        return Instant.ofEpochMilli(epochMillis)
                .atZone(zoneOrLocal(timeZoneId))
                .toLocalDate()
                .atStartOfDay(ZoneOffset.UTC)
                .toInstant()
                .toEpochMilli();
    }

    /**
     * Null when CalDavEventReader cannot parse the recurrence id in the resolved zone; otherwise
     * epoch milliseconds.
     */
    public static Long recurrenceStart(String recurrenceId, String timeZoneId) {
        return CalDavEventReader.parseCalendarInstant(recurrenceId, zoneOrLocal(timeZoneId))
                .map(Instant::toEpochMilli)
                .orElse(null);
    }
}
