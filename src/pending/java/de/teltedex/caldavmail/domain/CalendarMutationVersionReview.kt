package de.teltedex.caldavmail.domain

data class CalendarMutationVersionReview(
    val mutation: PendingCalendarMutation,
    val current: CalendarEvent?,
    val sourceWritable: Boolean,
) {
    /**
     * A pending save is retryable only if the server copy is the same resource and occurrence,
     * still carries the base ETag the edit started from, and sits exactly one sequence behind; for
     * example server sequence 3 with pending sequence 4.
     */
    val canRetryPendingSave: Boolean
        get() {
            // With no server copy there is nothing to compare against.
            val server = current ?: return false
            val pending = mutation.event
            // A pending event without a usable ETag identity cannot be matched to a server
            // version.
            val baseTag = calendarMailEtagIdentity(pending.etag) ?: return false
            return sourceWritable &&
                mutation.needsLegacySaveVersionCheck &&
                pending.resourceId.isNotBlank() &&
                pending.resourceId == server.resourceId &&
                server.sameStoredOccurrence(pending.copy(calendarId = mutation.sourceId)) &&
                baseTag == calendarMailEtagIdentity(server.etag) &&
                server.sequence + 1 == pending.sequence
        }
}
