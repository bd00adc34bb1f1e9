/*
 * Loads one calendar's events between two epoch-millisecond bounds using the reader's publication
 * query, then maps each to a domain event with the calendar's selection id and the account's
 * participant address.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

internal class LoadEventsForPublication(
    private val account: AccountDraft,
    private val calendar: CalendarCollection,
    private val from: Long,
    private val to: Long,
) {
    /**
     * Unlike LoadEvents, this path is not wrapped in a diagnostic operation.
     */
    suspend fun run(): List<CalendarEvent> {
        val calendarId = calendarSelectionId(accountKey(account), calendar.url)
        return CalDavEventReader()
            .loadForPublication(account.toProtocolSettings(), calendar.url, from, to)
            .map { event ->
                event.toDomain(calendarId, account.calendarParticipantAddress())
            }
    }
}
