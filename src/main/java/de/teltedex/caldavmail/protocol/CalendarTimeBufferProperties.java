/*
 * Writes buffer minutes as DURATION-valued X- properties and reads them back. Reading returns null
 * for anything absent, unparsable, negative, overflowing or not a whole number of minutes.
 */
package de.teltedex.caldavmail.protocol;

import java.time.Duration;
import java.time.format.DateTimeParseException;

/** Writes and reads the X- properties holding buffer minutes before and after an event. */
final class CalendarTimeBufferProperties {
    static final String BEFORE = "X-MORGA-BUFFER-BEFORE";
    static final String AFTER = "X-MORGA-BUFFER-AFTER";

    private CalendarTimeBufferProperties() {}

    static String line(final String name, final int minutes) {
        if (minutes < 0) throw new IllegalArgumentException("Negative calendar buffer");
        // Duration.toString gives ISO form, so 90 minutes becomes PT1H30M and 0 becomes PT0S.
        return name + ";VALUE=DURATION:" + Duration.ofMinutes(minutes);
    }

    static Integer read(final String calendar, final String name) {
        final String value = CalendarMailScanner.property(calendar, name).trim();
        if (value.isEmpty()) return null;
        try {
            final var duration = ICalendarInvitationParser.calendarDuration(
                    value.startsWith("+") ? value.substring(1) : value);
            // Days times 86400, plus the elapsed seconds. Exact arithmetic turns overflow into
            // null. For example, 1 day plus 30 minutes gives 88200 seconds.
            final long seconds = Math.addExact(Math.multiplyExact(duration.days(), 24 * 60 * 60),
                    duration.elapsed() == null ? 0L : duration.elapsed().getSeconds());
            // Only non-negative whole minutes are accepted, so 88200 seconds gives 1470, while 90
            // seconds gives null.
            return seconds >= 0 && seconds % 60L == 0L
                    ? Math.toIntExact(seconds / 60L) : null;
        } catch (final IllegalArgumentException | ArithmeticException | DateTimeParseException ignored) {
            return null;
        }
    }
}
