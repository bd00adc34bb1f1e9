/*
 * Suspends while finding the calendar collections reachable for an account draft.
 */
package de.teltedex.caldavmail.domain

interface AccountCalendarDiscovery {
    suspend fun discover(account: AccountDraft): List<CalendarCollection>
}
