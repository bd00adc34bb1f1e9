/*
 * Loads a calendar's resource inventory for an account through the default event reader.
 */
package de.teltedex.caldavmail.domain

private suspend fun loadCalendarResources(
    account: AccountDraft,
    calendar: CalendarCollection,
): List<CalDavResource> {
    val reader = defaultCalendarEventReader()
    return reader.loadResourceInventory(account, calendar)
}
