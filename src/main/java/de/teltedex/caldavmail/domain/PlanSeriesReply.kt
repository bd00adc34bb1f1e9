/*
 * Asks the CalDAV reader to plan a reply covering an event's series. Returns whether an end date
 * is needed, plus the affected occurrences as domain events.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import java.time.Instant
import java.time.ZoneOffset

internal class PlanSeriesReply(
    private val inclusiveEndUtcMillis: Long?,
    private val account: AccountDraft,
    private val calendar: CalendarCollection,
    private val event: CalendarEvent,
) {
    suspend fun run(): CalendarSeriesReplyPlan {
        // The optional end in UTC milliseconds is reduced to its UTC calendar date, so 0 becomes
        // 1970-01-01; null stays null.
        val inclusiveEnd = inclusiveEndUtcMillis?.let { millis ->
            Instant.ofEpochMilli(millis).atOffset(ZoneOffset.UTC).toLocalDate()
        }
        val result = CalDavEventReader().planSeriesReply(
            account.toProtocolSettings(),
            calendar.url,
            calendarBaseUid(event),
            event.recurrenceId.orEmpty(),
            inclusiveEnd,
        )
        return CalendarSeriesReplyPlan(
            needsEndDate = result.needsEndDate(),
            occurrences = result.occurrences().map { it.toDomain(event.calendarId, account.calendarParticipantAddress()) },
        )
    }
}
