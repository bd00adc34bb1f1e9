package de.teltedex.caldavmail.protocol;

import java.time.LocalDate;
import java.time.ZoneOffset;

/** The span of time a published calendar covers: from 30 days before today (UTC) to one year after it. */
public record CalendarPublicationWindow(long from, long to) {
    public static CalendarPublicationWindow current() {
        final LocalDate today = LocalDate.now(ZoneOffset.UTC);
        return new CalendarPublicationWindow(
                today.minusDays(30).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(),
                today.plusDays(366).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
    }
}
