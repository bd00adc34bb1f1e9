package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rewrites one occurrence of a recurring event; a null proposal keeps the expected start and end.
 */
internal suspend fun editGridOccurrence(
    account: AccountDraft,
    expected: CalendarEvent,
    proposal: CalendarEvent?
): CalendarEvent = withContext(Dispatchers.IO) {
    // Throws IllegalArgumentException if the expected event has no recurrence id.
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
