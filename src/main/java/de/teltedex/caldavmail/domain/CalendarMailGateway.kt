/*
 * Abstracts the mail and calendar side of invitation handling: mail is scanned a page at a time by
 * cursor, and raw messages are parsed into signals. Matching events are then looked up by UID and
 * recurrence, and updated or removed. Every method except parse suspends.
 */
package de.teltedex.caldavmail.domain

interface CalendarMailGateway {
    suspend fun scan(
        account: AccountDraft,
        folder: String,
        cursor: String,
    ): CalendarMailPage

    fun parse(
        sender: String,
        raw: String,
    ): CalendarMailSignal

    suspend fun find(
        account: AccountDraft,
        calendar: CalendarCollection,
        uid: String,
        recurrenceId: String,
        recurrenceTimeZone: String,
    ): List<CalendarEvent>

    suspend fun apply(
        account: AccountDraft,
        event: CalendarEvent,
        signal: CalendarMailSignal,
    )

    suspend fun remove(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    )

    /**
     * The default throws IllegalStateException through error, so only implementations that
     * override it support this call; removeRemembered below behaves the same way.
     */
    suspend fun removeConfirmed(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ) {
        error("Confirmed cancellation requires a resource-bound gateway")
    }

    suspend fun removeRemembered(
        account: AccountDraft,
        event: CalendarEvent,
        invitation: CalendarInvitationDetails,
        attendee: String,
    ) {
        error("Remembered cancellation requires a resource-bound gateway")
    }

    /**
     * Returns an empty list unless an implementation overrides it, and cancellationCandidates
     * below does the same.
     */
    suspend fun standaloneCancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        title: String,
    ): List<CalendarEvent> = emptyList()

    suspend fun cancellationCandidates(
        account: AccountDraft,
        calendar: CalendarCollection,
        from: Long,
        to: Long,
    ): List<CalendarEvent> = emptyList()
}
