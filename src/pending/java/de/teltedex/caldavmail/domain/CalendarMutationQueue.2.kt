package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private val calendarMutationProcessing = Mutex()

private val defaultCalendarMutationQueueInstance: CalendarMutationQueue by lazy {
    EncryptedCalendarMutationQueue(platformSecureTextStorage())
}

fun defaultCalendarMutationQueue(): CalendarMutationQueue = defaultCalendarMutationQueueInstance

/**
 * A time proposal always needs mail; a response needs it only when the organizer is to be
 * notified.
 */
internal val PendingCalendarMutation.requiresCalendarMailAccess: Boolean
    get() = type == CalendarMutationType.PROPOSE_TIME ||
        type in setOf(
            CalendarMutationType.RESPOND,
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
        ) && notifyOrganizer

private fun PendingCalendarMutation.isIndependent(): Boolean =
    type == CalendarMutationType.MOVE_SERIES ||
        type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE

/**
 * Sources with a pending mutation that is neither a series move nor mail-dependent are blocked
 * from refresh, so a fetch does not overwrite local edits still waiting to be sent.
 */
fun Iterable<PendingCalendarMutation>.refreshBlockedCalendarSourceIds(): Set<String> =
    filter { it.type != CalendarMutationType.MOVE_SERIES && !it.requiresCalendarMailAccess }
        .mapTo(HashSet()) { it.sourceId }

suspend fun CalendarMutationQueue.processingResult(
    completed: Int,
    lastError: String?,
    mailDeliveries: List<CalendarMailDelivery> = emptyList(),
): CalendarMutationProcessingResult {
    // Mutations awaiting reply review are dropped here, so they neither block sources nor count
    // toward refresh blocking.
    val pendingBeforeCleanup = pending()
        .filterNot { it.replyReviewRequired }
    // Resources with a mutation awaiting version review are held back entirely.
    val reviewResources = pendingBeforeCleanup
        .filter { it.needsVersionReview }
        .mapTo(HashSet(), ::calendarMutationResourceKey)
    val visible = pendingBeforeCleanup.filterNot { calendarMutationResourceKey(it) in reviewResources }
    return CalendarMutationProcessingResult(
        completed = completed,
        blockedSourceIds = visible.mapTo(HashSet()) { it.sourceId },
        lastError = lastError.takeUnless { it.isCalendarVersionReviewMessage() },
        blockedCalendarSourceIds =
            pendingBeforeCleanup.refreshBlockedCalendarSourceIds(),
        mailDeliveries = mailDeliveries,
    )
}

suspend fun retryReviewedCalendarMutation(
    expected: PendingCalendarMutation,
    queue: CalendarMutationQueue,
) {
    // Shares the processing lock so a retry cannot interleave with a queue run.
    calendarMutationProcessing.withLock {
        queue.retryAfterVersionReview(expected)
    }
}
