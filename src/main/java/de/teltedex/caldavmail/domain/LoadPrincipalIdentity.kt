/*
 * Asks CalDAV discovery for the principal identity as seen from one calendar collection, then
 * copies the result into a domain identity.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavCalendarDiscovery

internal class LoadPrincipalIdentity(
    private val account: AccountDraft,
    private val calendar: CalendarCollection,
) {
    suspend fun run(): CalendarPrincipalIdentity {
        // Discovery runs against the calendar's own URL instead of the account's base URL.
        val identity = CalDavCalendarDiscovery()
            .principalIdentity(account.copy(calendarUrl = calendar.url).toProtocolSettings())
        // Converting the mailbox addresses to a set drops duplicates. The availability,
        // writability and calendar flags pass through unchanged, in the order the constructor
        // expects.
        return CalendarPrincipalIdentity(
            identity.principalUrl,
            identity.mailboxAddresses.toSet(),
            identity.isAddressSetAvailable,
            identity.collectionWritable,
            identity.collectionIsCalendar,
        )
    }
}
