/*
 * Loads the events of one calendar collection between two epoch-millisecond bounds through the
 * CalDAV reader, inside a named diagnostic operation, and converts each event to a domain event.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavEventReader

internal class LoadEvents(
    private val account: AccountDraft,
    private val calendar: CalendarCollection,
    private val fromEpochMillis: Long,
    private val toEpochMillis: Long,
) {
    suspend fun run(): List<CalendarEvent> = defaultDiagnosticService().operation("calendar.events.load") {
        // The selection id is derived once from the account key and calendar URL, so every
        // returned event carries the same id.
        val calendarId = calendarSelectionId(accountKey(account), calendar.url)
        CalDavEventReader().load(account.toProtocolSettings(), calendar.url, fromEpochMillis, toEpochMillis)
            .map { event -> event.toDomain(calendarId, account.calendarParticipantAddress()) }
    }
}
