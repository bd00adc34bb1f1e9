package de.teltedex.caldavmail.protocol;

import java.time.LocalDate;
import java.time.ZoneOffset;

/**
 * The span of time whose events a calendar publication carries: from the start of the UTC day 30 days
 * back to the start of the UTC day one year ahead (end exclusive).
 */
public record CalendarPublicationWindow(long from, long to) {
    public static CalendarPublicationWindow current() {
        // Both bounds come from the UTC date, so the window moves at UTC midnight, not local
        // midnight. Values are epoch milliseconds.
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return new CalendarPublicationWindow(
                today.minusDays(30).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                today.plusYears(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }
}
