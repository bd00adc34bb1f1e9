/*
 * Lists every stored resource of one calendar collection through the CalDAV reader, mapping each
 * to a domain resource that holds its href, etag and raw data.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

internal class LoadResourceInventory(
    private val account: AccountDraft,
    private val calendar: CalendarCollection,
) {
    suspend fun run(): List<CalDavResource> {
        return CalDavEventReader()
            .loadResourceInventory(account.toProtocolSettings(), calendar.url)
            .map { resource -> CalDavResource(resource.href(), resource.etag(), resource.data()) }
    }
}
