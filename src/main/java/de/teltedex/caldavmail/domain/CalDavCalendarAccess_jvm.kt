package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery
import de.teltedex.caldavmail.protocol.CalDavEventReader
import de.teltedex.caldavmail.protocol.CalDavEventWriter
import de.teltedex.caldavmail.protocol.ConnectionSettings

// The CalDAV calls behind JvmAccountCalendarEventReader: each takes the account's protocol
// settings and turns the protocol's event records into CalendarEvent for the given calendar.

internal fun loadCalDavEventsForPublication(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
    from: Long,
    to: Long,
): List<CalendarEvent> = CalDavEventReader().loadForPublication(settings, calendar.url, from, to)
    .map { it.toDomain(calendar.url, settings.emailAddress) }

internal fun loadCalDavPrincipalIdentity(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): CalendarPrincipalIdentity = CalDavCalendarDiscovery().principalIdentity(settings).let {
    CalendarPrincipalIdentity(
        principalUrl = it.principalUrl,
        mailboxAddresses = it.mailboxAddresses.toSet(),
        addressSetAvailable = it.isAddressSetAvailable,
        collectionWritable = it.collectionWritable,
        collectionIsCalendar = it.collectionIsCalendar,
    )
}

internal fun loadCalDavResourceInventory(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): List<CalDavResource> = CalDavEventReader().loadResourceInventory(settings, calendar.url)
    .map { CalDavResource(it.href(), it.etag(), it.data()) }

internal fun exportCalDavCalendar(
    settings: ConnectionSettings,
    calendar: CalendarCollection,
): CalendarFileExport = CalDavEventReader().exportCalendar(settings, calendar.url).let {
    CalendarFileExport(it.icalendar(), it.eventCount())
}
