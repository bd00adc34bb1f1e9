/*
 * Exposes the default DAV calendar principal lookup as a callable object, passing both arguments
 * straight through.
 */
package de.teltedex.caldavmail.domain

internal object DavDeviceCalendarManagementPrincipalReader {
    suspend operator fun invoke(
        accountDraft: AccountDraft,
        calendarCollection: CalendarCollection
    ): CalendarPrincipalIdentity = readDefaultDavCalendarPrincipal(accountDraft, calendarCollection)
}
