/*
 * Creates an event in a CalDAV calendar on the IO dispatcher, inside the diagnostic operation
 * "calendar.event.create", and maps the written protocol event into a domain event.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createCalendarEvent(
    account: AccountDraft,
    calendar: CalendarCollection,
    title: String,
    location: String,
    startEpochMillis: Long,
    endEpochMillis: Long
): CalendarEvent = withContext(Dispatchers.IO) {
    defaultDiagnosticService().operation("calendar.event.create") {
        // The domain event gets the selection id built from the account key and collection URL,
        // and the account's participant address is passed along for the mapping.
        CalDavEventWriter().create(
            account.toProtocolSettings(),
            calendar.url,
            title,
            location,
            startEpochMillis,
            endEpochMillis
        ).toDomain(
            calendarSelectionId(account.accountKey(), calendar.url),
            account.calendarParticipantAddress()
        )
    }
}
