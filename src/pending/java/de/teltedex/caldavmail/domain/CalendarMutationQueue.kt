package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.StateFlow

/** Fachgrenze für dauerhaft vorgemerkte Kalender-/Einladungsänderungen. */
interface CalendarMutationQueue {
    /**
     * Emits a changing counter so observers can react to queue updates without receiving the list
     * itself.
     */
    val changes: StateFlow<Long>
    suspend fun pending(): List<PendingCalendarMutation>

    suspend fun enqueueSave(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
    ): CalendarEvent

    suspend fun enqueueDelete(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
    )

    suspend fun enqueueSeriesMove(
        accountEmail: String,
        target: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
    )

    suspend fun recordSeriesFingerprint(
        id: String,
        fingerprint: String,
        useCopyFallback: Boolean = false,
    )

    suspend fun enqueueResponse(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
        recurrenceScope: CalendarRecurrenceScope,
    )

    /**
     * Queues without series-reply support fail by default instead of silently dropping the
     * answers.
     */
    suspend fun enqueueSeriesResponses(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        occurrences: List<CalendarEvent>,
        answer: InvitationAnswer,
        comment: String,
        notifyOrganizer: Boolean,
    ) {
        error("Serienantworten werden von dieser Warteschlange nicht unterstützt.")
    }

    suspend fun enqueueProposal(
        accountEmail: String,
        calendar: CalendarCollection,
        sourceId: String,
        event: CalendarEvent,
        answer: InvitationAnswer,
        proposedStartEpochMillis: Long,
        proposedEndEpochMillis: Long,
        comment: String,
        recurrenceScope: CalendarRecurrenceScope,
    )

    suspend fun remove(id: String)
    suspend fun recordFailure(id: String, message: String)

    /**
     * No-op by default; only queues that track reply review override it.
     */
    suspend fun setReplyReview(id: String, required: Boolean) = Unit

    /**
     * Fails with the review-changed key unless overridden, so callers cannot retry against a queue
     * that cannot check versions.
     */
    suspend fun retryAfterVersionReview(expected: PendingCalendarMutation) {
        error("calendar.version_review_changed")
    }

    /**
     * No-op by default, leaving the mutation untouched.
     */
    suspend fun finishLegacySaveVersionCheck(expected: PendingCalendarMutation, resume: Boolean) = Unit
}
