package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalDavEventWriter
import de.teltedex.caldavmail.protocol.CalDavSeriesMover
import de.teltedex.caldavmail.protocol.ConnectionSettings
import java.time.Instant
import java.time.ZoneOffset

// The CalDAV calls behind JvmAccountCalendarEventReader: each takes the account's protocol
// settings and turns the protocol's event records into CalendarEvent for the given calendar.

internal fun loadCalDavEventsForCoordinator(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    fromEpochMillis: Long,
    toEpochMillis: Long,
): List<CalendarEvent> = CalDavEventReader().load(settings, calendar.url, fromEpochMillis, toEpochMillis)
    .map { it.toDomain(calendar.url, settings.emailAddress) }

internal fun findCalDavOccurrence(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    event: CalendarEvent,
): CalendarEvent? = CalDavEventReader().findOccurrence(
    settings,
    calendar.url,
    calendarBaseUid(event),
    event.recurrenceId.orEmpty(),
    event.timeZoneId,
)?.toDomain(calendar.url, settings.emailAddress)

/** The series' occurrences from the given one on; [inclusiveEndUtcMillis] is the last day (UTC) of a shortened series. */
internal fun planCalDavSeriesReply(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    event: CalendarEvent,
    inclusiveEndUtcMillis: Long?,
): CalendarSeriesReplyPlan {
    val plan = CalDavEventReader().planSeriesReply(
        settings,
        calendar.url,
        calendarBaseUid(event),
        event.recurrenceId.orEmpty(),
        inclusiveEndUtcMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() },
    )
    return CalendarSeriesReplyPlan(
        plan.needsEndDate(),
        plan.occurrences().map { it.toDomain(calendar.url, settings.emailAddress) },
    )
}

internal fun exportCalDavCalendar(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): CalendarFileExport = CalDavEventReader().exportCalendar(settings, calendar.url).let {
    CalendarFileExport(it.icalendar(), it.eventCount())
}

/**
 * Moves the series resource into [target]. With a copy operation id the series is copied and the
 * source deleted instead of sent as one MOVE.
 */
internal fun moveCalDavSeries(
    settings: ConnectionSettings,
    copyOperationId: String?,
    event: CalendarEvent,
    target: CalendarCollection,
    fingerprint: ByteArray,
): String = if (copyOperationId == null) {
    CalDavSeriesMover().move(settings, event.resourceId, target.url, event.etag, fingerprint)
} else {
    CalDavSeriesMover().copyAndDelete(settings, event.resourceId, target.url, event.etag, fingerprint, copyOperationId)
}
