/*
 * Saves one calendar event to a CalDAV calendar as a protocol payload built from the account
 * address and base UID, with an empty recurrence id when none is set.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventWriter
import de.teltedex.caldavmail.protocol.CalendarEventInfo
import de.teltedex.caldavmail.protocol.ConnectionSettings

internal fun saveCalDavCalendarEvent(
    settings: ConnectionSettings,
    calendarUrl: String,
    event: CalendarEvent
): CalendarEventInfo = CalDavEventWriter().save(
    settings,
    calendarUrl,
    event.toProtocolPayload(settings.emailAddress, calendarBaseUid(event)),
    event.recurrenceId.orEmpty()
)
