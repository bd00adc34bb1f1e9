/*
 * Declares suspendable event storage per account: listing events between two epoch-millisecond
 * bounds, saving an event, and deleting an event by uid.
 */
package de.teltedex.caldavmail.domain

interface CalendarRepository {
    suspend fun listEvents(
        accountId: String,
        fromEpochMillis: Long,
        toEpochMillis: Long,
    ): List<CalendarEvent>

    suspend fun saveEvent(
        accountId: String,
        event: CalendarEvent,
    )

    suspend fun deleteEvent(
        accountId: String,
        uid: String,
    )
}
