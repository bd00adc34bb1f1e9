@file:JvmName("DavDeviceCalendarIdentityKt")

package de.teltedex.caldavmail.domain

/** Loads the principal identity of a calendar with the default event reader. */
public suspend fun readDefaultDavCalendarPrincipal(
    account: AccountDraft,
    calendar: CalendarCollection,
): CalendarPrincipalIdentity = defaultCalendarEventReader().loadPrincipalIdentity(account, calendar)
