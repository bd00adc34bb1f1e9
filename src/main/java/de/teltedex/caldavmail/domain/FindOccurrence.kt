/*
 * Looks up one occurrence of a recurring event by base uid, recurrence id and time zone on the IO
 * dispatcher. A null recurrence id is sent as empty, a null result stays null, and a found event
 * keeps the input's calendarId.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun findOccurrence(
    account: AccountDraft,
    calendar: CalendarCollection,
    event: CalendarEvent
): CalendarEvent? = withContext(Dispatchers.IO) {
    CalDavEventReader().findOccurrence(
        account.toProtocolSettings(),
        calendar.url,
        calendarBaseUid(event),
        event.recurrenceId.orEmpty(),
        event.timeZoneId
    )?.toDomain(
        event.calendarId,
        account.calendarParticipantAddress()
    )
}
