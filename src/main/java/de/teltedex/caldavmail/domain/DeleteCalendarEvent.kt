/*
 * Deletes one event resource from a CalDAV calendar on the IO dispatcher by resource id and etag,
 * inside the diagnostic operation "calendar.event.delete".
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteCalendarEvent(
    calendarEvent: CalendarEvent,
    account: AccountDraft,
    calendarUrl: String,
) {
    withContext(Dispatchers.IO) {
        // The diagnostic detail records whether the event has a non-blank organizer, under the
        // label external.
        defaultDiagnosticService().operation(
            "calendar.event.delete",
            "external=${calendarEvent.organizer.isNotBlank()}"
        ) {
            CalDavEventWriter().delete(
                account.toProtocolSettings(),
                calendarUrl,
                calendarEvent.resourceId,
                calendarEvent.etag
            )
        }
    }
}
