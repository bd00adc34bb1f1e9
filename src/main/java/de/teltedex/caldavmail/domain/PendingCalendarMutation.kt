/*
 * Holds one calendar change for an account and calendar: the mutation type, the event, an optional
 * invitation answer with comment and organizer notification, the recurrence scope, proposed times,
 * retry bookkeeping and reply-batch fields.
 */
package de.teltedex.caldavmail.domain

/**
 * Defaults give no answer and zero proposed times, and createdAtEpochMillis is read at
 * construction, so copy() keeps the existing value.
 */
data class PendingCalendarMutation(
    val id: String,
    val type: CalendarMutationType,
    val accountEmail: String,
    val calendar: CalendarCollection,
    val sourceId: String,
    val event: CalendarEvent,
    val answer: InvitationAnswer? = null,
    val comment: String = "",
    val notifyOrganizer: Boolean = false,
    val recurrenceScope: CalendarRecurrenceScope = CalendarRecurrenceScope.INSTANCE,
    val proposedStartEpochMillis: Long = 0,
    val proposedEndEpochMillis: Long = 0,
    val createdAtEpochMillis: Long = currentMorgaEpochMillis(),
    val attemptCount: Int = 0,
    val lastError: String = "",
    val seriesFingerprint: String = "",
    val seriesCopyFallback: Boolean = false,
    val replyBatchId: String = "",
    val replyBatchSize: Int = 0,
    val replyReviewRequired: Boolean = false
)
