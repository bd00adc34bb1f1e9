/*
 * Changes single occurrences of recurring CalDAV events. editGridOccurrence sends the occurrence's
 * resource id, etag, base uid, recurrence id and old and new times to the writer on the IO
 * dispatcher. deleteOccurrence reads the original resource, finds the series master and writes the
 * resource back with the occurrence excluded.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun editGridOccurrence(
    account: AccountDraft,
    expected: CalendarEvent,
    proposal: CalendarEvent?
): CalendarEvent = withContext(Dispatchers.IO) {
    // requireNotNull throws IllegalArgumentException for an event without a recurrence id. A null
    // proposal sends null times, and the copy then keeps the expected start and end.
    val written = CalDavEventWriter().editOccurrence(
        account.toProtocolSettings(),
        expected.resourceId,
        expected.etag,
        calendarBaseUid(expected),
        requireNotNull(expected.recurrenceId),
        expected.timeZoneId,
        expected.startEpochMillis,
        expected.endEpochMillis,
        proposal?.startEpochMillis,
        proposal?.endEpochMillis
    )
    // Returns a local copy with the server's new sequence and etag.
    expected.copy(
        startEpochMillis = proposal?.startEpochMillis ?: expected.startEpochMillis,
        endEpochMillis = proposal?.endEpochMillis ?: expected.endEpochMillis,
        sequence = written.sequence(),
        etag = written.etag(),
    )
}

/**
 * Deletes one occurrence of a CalDAV series: the series resource stays and gets this occurrence
 * excluded, so the other occurrences remain.
 */
internal suspend fun AccountCalendarEventReader.deleteOccurrence(
    account: AccountDraft,
    calendar: CalendarCollection,
    occurrence: CalendarEvent,
) {
    // A blank time zone id falls back to calendarOriginalDefaultTimeZone, and the same zone is
    // used to read, inspect and rewrite the resource.
    val zone = occurrence.timeZoneId.ifBlank { calendarOriginalDefaultTimeZone() }
    // Throws IllegalArgumentException when no original resource comes back.
    val resource = requireNotNull(readOriginalResource(account, calendar, occurrence.resourceId, zone))
    // The master is the component with the base uid and an empty recurrence id, and first throws
    // NoSuchElementException if no component matches.
    val master = inspectCalendarOriginal(resource.icalendar, zone)
        .first { it.uid == calendarBaseUid(occurrence) && it.recurrenceId.isEmpty() }
    replaceOriginalResource(
        account, calendar, resource,
        excludeCalendarOriginalOccurrence(resource.icalendar, master, occurrence, zone), zone,
    )
}
