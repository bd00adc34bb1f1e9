/*
 * Delegates straight to readDefaultDavCalendarPrincipal, passing the account draft and calendar
 * collection unchanged.
 */
package de.teltedex.caldavmail.domain

internal object ReadDefaultPrincipalReference {
    suspend operator fun invoke(accountDraft: AccountDraft, calendarCollection: CalendarCollection): CalendarPrincipalIdentity =
        readDefaultDavCalendarPrincipal(accountDraft, calendarCollection)
}
