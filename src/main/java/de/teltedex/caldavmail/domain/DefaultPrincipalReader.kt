/*
 * Function object that reads a calendar principal for an account draft and collection through
 * readDefaultDavCalendarPrincipal.
 */
package de.teltedex.caldavmail.domain

private object DefaultPrincipalReader : suspend (AccountDraft, CalendarCollection) -> CalendarPrincipalIdentity {
    override suspend operator fun invoke(
        account: AccountDraft,
        collection: CalendarCollection,
    ): CalendarPrincipalIdentity = readDefaultDavCalendarPrincipal(account, collection)
}
