/*
 * Downloads a whole CalDAV calendar as iCalendar text on the IO dispatcher and copies the text and
 * the event count from the protocol export into a CalendarFileExport.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportCalendar(
    account: AccountDraft,
    calendar: CalendarCollection
): CalendarFileExport = withContext(Dispatchers.IO) {
    CalDavEventReader().exportCalendar(
        account.toProtocolSettings(),
        calendar.url
    ).let { export ->
        CalendarFileExport(
            icalendar = export.icalendar(),
            eventCount = export.eventCount()
        )
    }
}
