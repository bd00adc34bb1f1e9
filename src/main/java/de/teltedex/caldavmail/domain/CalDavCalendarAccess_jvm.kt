package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalDavEventWriter
import de.teltedex.caldavmail.protocol.ConnectionSettings

// The CalDAV calls behind JvmAccountCalendarEventReader: each takes the account's protocol
// settings and turns the protocol's event records into CalendarEvent for the given calendar.

internal fun exportCalDavCalendar(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): CalendarFileExport = CalDavEventReader().exportCalendar(settings, calendar.url).let {
    // The event count comes from the protocol export alongside the iCalendar text; the text itself
    // is not parsed here.
    CalendarFileExport(it.icalendar(), it.eventCount())
}
