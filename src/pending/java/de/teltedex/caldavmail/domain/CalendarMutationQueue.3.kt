package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Serializes all reads and changes of the calendar mutation queue.
private val calendarMutationProcessing = Mutex()

/**
 * Removes the item only when it is a MOVE_SERIES mutation with this id; returns false when none
 * matches, so other mutation types are never cancelled here.
 */
suspend fun cancelPendingCalendarSeriesMove(
    queue: CalendarMutationQueue,
    id: String,
): Boolean =
    calendarMutationProcessing.withLock {
        queue.pending()
            .firstOrNull { it.id == id && it.type == CalendarMutationType.MOVE_SERIES }
            ?.also { queue.remove(id) } != null
    }

suspend fun resolveUnconfirmedCalendarReply(
    queue: CalendarMutationQueue,
    id: String,
    sent: Boolean,
) {
    calendarMutationProcessing.withLock {
        // A sent reply drops the item; an unsent one stays queued with review cleared.
        queue.pending()
            .firstOrNull { it.id == id && it.replyReviewRequired }
            ?.let { item ->
                if (sent) queue.remove(item.id) else queue.setReplyReview(item.id, false)
            }
    }
}
