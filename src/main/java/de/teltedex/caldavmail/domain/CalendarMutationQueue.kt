/*
 * Keeps the durable queue of pending calendar changes and replays it against CalDAV in a single
 * locked pass. Callers enqueue saves, deletes, series moves, invitation replies and time
 * proposals. processPendingCalendarMutations then takes the shared Mutex. It first settles legacy
 * save version checks, then walks the items oldest first. Each item goes to the reader, the local
 * event store is updated, and the item is removed or its failure is recorded. The reviewed-retry,
 * series-move-cancel and reply-resolution helpers take the same Mutex, so they never interleave
 * with a pass, and processingResult summarizes what is left afterwards.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlin.io.encoding.Base64
import kotlin.text.isBlank
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Fachgrenze für dauerhaft vorgemerkte Kalender-/Einladungsänderungen. */
interface CalendarMutationQueue {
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
     * The default throws IllegalStateException via error(), so an implementation that does not
     * override it rejects series replies instead of silently dropping them.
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
     * The default does nothing, so the reply-review flag is only kept by implementations that
     * override it.
     */
    suspend fun setReplyReview(id: String, required: Boolean) = Unit

    /**
     * The default throws IllegalStateException with the same key that the version-review checks
     * use.
     */
    suspend fun retryAfterVersionReview(expected: PendingCalendarMutation) {
        error("calendar.version_review_changed")
    }

    suspend fun finishLegacySaveVersionCheck(expected: PendingCalendarMutation, resume: Boolean) = Unit
}

/**
 * This lock is file-private and shared by every locking helper below. kotlinx Mutex is not
 * reentrant, so code running under it must not call another of these helpers.
 */
private val calendarMutationProcessing = Mutex()

/**
 * Built by `by lazy` (synchronized by default), so the first call creates the encrypted queue over
 * platform storage and every later call returns that same instance.
 */
private val defaultCalendarMutationQueueInstance: CalendarMutationQueue by lazy {
    EncryptedCalendarMutationQueue(platformSecureTextStorage())
}

fun defaultCalendarMutationQueue(): CalendarMutationQueue = defaultCalendarMutationQueueInstance

/**
 * `&&` binds tighter than `||`, so PROPOSE_TIME always needs mail access, while RESPOND and
 * RESPOND_SERIES_OCCURRENCE need it only with notifyOrganizer. For example, a RESPOND with
 * notifyOrganizer false gives false.
 */
internal val PendingCalendarMutation.requiresCalendarMailAccess: Boolean
    get() = type == CalendarMutationType.PROPOSE_TIME ||
        type in setOf(
            CalendarMutationType.RESPOND,
            CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
        ) && notifyOrganizer

/**
 * A failure of one of these two types does not stop the processing pass; every other type ends the
 * pass on failure.
 */
private fun PendingCalendarMutation.isIndependent(): Boolean =
    type == CalendarMutationType.MOVE_SERIES ||
        type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE

/**
 * Collects the source ids of saves, deletes and replies that send no mail, because series moves
 * and mail-bound replies do not block a refresh. Duplicate ids collapse in the HashSet.
 */
fun Iterable<PendingCalendarMutation>.refreshBlockedCalendarSourceIds(): Set<String> =
    filter { it.type != CalendarMutationType.MOVE_SERIES && !it.requiresCalendarMailAccess }
        .mapTo(HashSet()) { it.sourceId }

/**
 * Reads the queue again after a pass. Items awaiting reply review are dropped before anything is
 * counted, and they block no refresh either. Version-review error texts are reported as a null
 * lastError.
 */
suspend fun CalendarMutationQueue.processingResult(
    completed: Int,
    lastError: String?,
    mailDeliveries: List<CalendarMailDelivery> = emptyList(),
): CalendarMutationProcessingResult {
    val pendingBeforeCleanup = pending()
        .filterNot { it.replyReviewRequired }
    // Resources with a mutation awaiting version review are held back entirely.
    val reviewResources = pendingBeforeCleanup
        .filter { it.needsVersionReview }
        .mapTo(HashSet(), ::calendarMutationResourceKey)
    // Every mutation on a resource under review is hidden, not only the one that failed. For
    // example, a DELETE queued behind a reviewed SAVE of the same resource is hidden too.
    val visible = pendingBeforeCleanup.filterNot { calendarMutationResourceKey(it) in reviewResources }
    return CalendarMutationProcessingResult(
        completed = completed,
        pendingSourceIds = visible.mapTo(HashSet()) { it.sourceId },
        lastError = lastError.takeUnless { isCalendarVersionReviewMessage(it) },
        refreshBlockedSourceIds =
            pendingBeforeCleanup.refreshBlockedCalendarSourceIds(),
        mailDeliveries = mailDeliveries,
    )
}

/**
 * Runs the queue's retry under the shared lock, so it cannot change items while a pass is
 * iterating them. With the interface default this call throws.
 */
suspend fun retryReviewedCalendarMutation(
    expected: PendingCalendarMutation,
    queue: CalendarMutationQueue,
) {
    calendarMutationProcessing.withLock {
        queue.retryAfterVersionReview(expected)
    }
}

// Serializes all reads and changes of the calendar mutation queue.

suspend fun cancelPendingCalendarSeriesMove(
    queue: CalendarMutationQueue,
    id: String,
): Boolean =
    calendarMutationProcessing.withLock {
        // Returns true only when a MOVE_SERIES item with this id existed and removal was called. A
        // different type with the same id is left alone and gives false. Exceptions from remove
        // propagate out of the lock.
        queue.pending()
            .firstOrNull { it.id == id && it.type == CalendarMutationType.MOVE_SERIES }
            ?.also { queue.remove(id) } != null
    }

/**
 * Only items flagged for reply review are touched, and an unknown id does nothing. sent=true drops
 * the item, while sent=false clears the flag so the next pass delivers the reply again through the
 * normal RESPOND path.
 */
suspend fun resolveUnconfirmedCalendarReply(
    queue: CalendarMutationQueue,
    id: String,
    sent: Boolean,
) {
    calendarMutationProcessing.withLock {
        queue.pending()
            .firstOrNull { it.id == id && it.replyReviewRequired }
            ?.let { item ->
                if (sent) queue.remove(item.id) else queue.setReplyReview(item.id, false)
            }
    }
}


/**
 * Holds the shared lock for the whole pass. It counts the mutations that completed and keeps the
 * last ordinary error message, then builds the result from the queue's state after the pass.
 */
suspend fun processPendingCalendarMutations(
    accounts: List<AccountDraft>,
    reader: AccountCalendarEventReader,
    eventStore: CalendarEventStore,
    queue: CalendarMutationQueue,
    hasCalendarMailAccess: suspend () -> Boolean
): CalendarMutationProcessingResult = calendarMutationProcessing.withLock {
    var completed = 0
    var lastError: String? = null
    val mailDeliveries = mutableListOf<CalendarMailDelivery>()

    // Legacy saves get their version check first, one after the other.
    val pending = queue.pending()
    // Only saves carrying the generic or legacy review text and an existing resource id qualify;
    // see needsLegacySaveVersionCheck.
    val legacySaves = pending.filter { it.needsLegacySaveVersionCheck }
    legacySaves.forEach { legacySave ->
        val review = try {
            loadCalendarMutationVersionReview(
                expected = legacySave,
                accounts = accounts,
                reader = reader,
                queue = queue
            )
        } catch (cancelled: CancellationException) {
            // java.util.concurrent.CancellationException is the type behind coroutine
            // cancellation, so it is rethrown before the generic catch can swallow it.
            throw cancelled
        } catch (error: Exception) {
            // Any other load failure leaves this legacy save unchanged, so it is checked again on
            // a later pass.
            return@forEach
        }
        // Lets the queue either resume the save as-is or keep it in review, depending on whether
        // the server still matches its base version.
        queue.finishLegacySaveVersionCheck(legacySave, review.canRetryPendingSave)
    }

    // The queue is read again only when the legacy checks may have changed it. Sorting by
    // createdAtEpochMillis replays dependent edits in the order they were made.
    val pendingMutations = (if (legacySaves.isEmpty()) pending else queue.pending())
        .sortedBy { it.createdAtEpochMillis }
    // Mutations whose resource awaits a version review are skipped in this pass.
    val versionReviewResourceKeys = pendingMutations
        .filter(PendingCalendarMutation::needsVersionReview)
        .mapTo(HashSet(), ::calendarMutationResourceKey)
    for (mutation in pendingMutations) {
        // A null account falls through: reply-review items then skip silently, and every other
        // item records a failure.
        val account = accounts.firstOrNull { it.accountKey().equals(mutation.accountEmail, ignoreCase = true) }
        // Items flagged for reply review only ask reader.queuedReplyDelivery for their outcome and
        // never reach deliverQueuedReply here. A null answer keeps the item queued. An empty
        // CalendarMailDelivery counts as completed without being reported. An error sets lastError
        // but records no failure and does not stop the pass.
        if (mutation.replyReviewRequired) {
            if (account != null) {
                try {
                    val identity = account.withCalendarReplyIdentity(accounts, true)
                    val delivery = reader.queuedReplyDelivery(identity, mutation.id)
                    if (delivery != null) {
                        queue.remove(mutation.id)
                        if (delivery != CalendarMailDelivery()) {
                            mailDeliveries += delivery
                        }
                        completed += 1
                    }
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (error: Exception) {
                    lastError = error.message
                }
            }
            continue
        }
        // Resources found to be under review, before or during this pass, are skipped so later
        // edits do not overtake the conflicting one.
        if (calendarMutationResourceKey(mutation) in versionReviewResourceKeys) continue
        // hasCalendarMailAccess is called per item, and only for mail-bound mutations. Without
        // access the item stays queued with no failure recorded.
        if (mutation.requiresCalendarMailAccess && !hasCalendarMailAccess()) continue
        // The failure message is stored on the item itself, not only in lastError.
        if (account == null) {
            lastError = "Das Kalenderkonto ${mutation.accountEmail} wurde nicht gefunden."
            queue.recordFailure(mutation.id, lastError)
            // Only independent mutations may be processed past a missing account.
            if (!mutation.isIndependent()) break
            continue
        }
        // This is set to true only after the reply has been delivered. It lets failure handling
        // tell a failed delivery apart from a failure in the later store update.
        var replyConfirmed = false
        // runCatching also catches CancellationException, so onFailure rethrows it first.
        val failure = runCatching {
            when (mutation.type) {
                CalendarMutationType.SAVE -> {
                    // An event that already has a server resource is sent with its sequence lowered by one.
                    val eventToSave = if (mutation.event.resourceId.isBlank()) {
                        mutation.event
                    } else {
                        mutation.event.copy(sequence = mutation.event.sequence - 1)
                    }
                    val saved = reader.save(account, mutation.calendar, eventToSave)
                        .copy(
                            calendarId = mutation.sourceId,
                            origin = CalendarEventOrigin.CALDAV,
                            sourceName = mutation.calendar.displayName
                        )
                    // The local record keyed by the queued event is deleted before the server's
                    // returned version is upserted, so the store ends up holding exactly what the
                    // server saved.
                    eventStore.delete(mutation.sourceId, mutation.event, false)
                    eventStore.upsert(mutation.sourceId, mutation.calendar.displayName, saved, false, false)
                }

                CalendarMutationType.DELETE -> {
                    // The server delete comes first. If it throws, the local copy stays and the
                    // item remains queued.
                    reader.delete(account, mutation.calendar, mutation.event)
                    eventStore.delete(mutation.sourceId, mutation.event, false)
                }
                CalendarMutationType.MOVE_SERIES -> {
                    // A fingerprint stored as Base64 is reused. Otherwise it is computed and
                    // persisted before the move, so every retry of this item works from the same
                    // fingerprint.
                    val fingerprint = if (mutation.seriesFingerprint.isNotBlank()) {
                        Base64.decode(mutation.seriesFingerprint)
                    } else {
                        reader.seriesMoveFingerprint(account, mutation.event).also { calculated ->
                            queue.recordSeriesFingerprint(mutation.id, Base64.encode(calculated))
                        }
                    }
                    // Once the copy fallback is flagged, the move always takes the copy path,
                    // which is given the mutation id.
                    if (mutation.seriesCopyFallback) {
                        reader.moveSeries(account, mutation.calendar, mutation.event, fingerprint, mutation.id)
                    } else {
                        try {
                            reader.moveSeries(account, mutation.calendar, mutation.event, fingerprint)
                        } catch (_: CalDavSeriesMoveUnsupported) {
                            // Fall back to the copy-based move once the attempt is recorded.
                            queue.recordSeriesFingerprint(mutation.id, Base64.encode(fingerprint), true)
                            reader.moveSeries(account, mutation.calendar, mutation.event, fingerprint, mutation.id)
                        }
                    }
                    // The source calendar id is rebuilt from the account key and the mutation's
                    // calendar URL so the store can confirm the move for that calendar.
                    val sourceCalendarId = calendarSelectionId(account.accountKey(), mutation.calendar.url)
                    eventStore.confirmCalDavSeriesMove(mutation.sourceId, sourceCalendarId, mutation.event.resourceId)
                }
                CalendarMutationType.RESPOND,
                CalendarMutationType.RESPOND_SERIES_OCCURRENCE,
                CalendarMutationType.PROPOSE_TIME -> {
                    // The mail-access flag is passed on, so replies that notify nobody are
                    // delivered with an identity that does not need mail access.
                    val identity = account.withCalendarReplyIdentity(accounts, mutation.requiresCalendarMailAccess)
                    // Mark the reply for review while it is being delivered.
                    if (mutation.requiresCalendarMailAccess) {
                        queue.setReplyReview(mutation.id, true)
                    }
                    val delivery = reader.deliverQueuedReply(identity, mutation)
                    val eventToStore = delivery.event.copy(
                        calendarId = mutation.sourceId,
                        origin = CalendarEventOrigin.CALDAV,
                        sourceName = mutation.calendar.displayName
                    )
                    replyConfirmed = true
                    // Reply mutations are removed as soon as delivery returns and before the store
                    // update, so onSuccess only counts them.
                    queue.remove(mutation.id)
                    // An empty CalendarMailDelivery means no mail was sent, and it is not
                    // reported.
                    if (delivery.mail != CalendarMailDelivery()) {
                        mailDeliveries += delivery.mail
                    }
                    eventStore.upsert(mutation.sourceId, mutation.calendar.displayName, eventToStore, false, false)
                }
            }
        }

        failure.fold(
            onSuccess = {
                if (mutation.type == CalendarMutationType.RESPOND ||
                    mutation.type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE ||
                    mutation.type == CalendarMutationType.PROPOSE_TIME
                ) {
                    completed += 1
                } else {
                    // SAVE, DELETE and MOVE_SERIES items leave the queue only after both the
                    // server and the local store steps succeeded.
                    queue.remove(mutation.id)
                    completed += 1
                }
            },
            onFailure = { error ->
                if (error is CancellationException) throw error
                if (
                    mutation.requiresCalendarMailAccess &&
                    !replyConfirmed &&
                    error !is CalendarReplySubmissionUnknown
                ) {
                    // An unconfirmed reply goes back to the ordinary retry state.
                    queue.setReplyReview(mutation.id, false)
                }
                // A version conflict on a save or series move sends the resource to version review.
                val versionChangedDuringProcessing =
                    !replyConfirmed &&
                        mutation.type in setOf(CalendarMutationType.SAVE, CalendarMutationType.MOVE_SERIES) &&
                        isCalendarVersionFailure(error)
                val failureMessage = when {
                    // A SAVE conflict gets the save-specific key, which later makes
                    // needsLegacySaveVersionCheck false. A MOVE_SERIES conflict gets the generic
                    // key. Any other error uses its message, then its class name, then a fixed
                    // German fallback.
                    versionChangedDuringProcessing &&
                        mutation.type == CalendarMutationType.SAVE -> "calendar.save_version_review_required"
                    versionChangedDuringProcessing -> "calendar.version_review_required"
                    else -> error.message ?: error::class.simpleName ?: "CalDAV-Synchronisierung fehlgeschlagen"
                }
                if (versionChangedDuringProcessing) {
                    // Adding the key skips later mutations of the same resource in this pass and
                    // keeps the break check below from stopping the pass.
                    versionReviewResourceKeys += calendarMutationResourceKey(mutation)
                } else {
                    lastError = failureMessage
                }
                queue.recordFailure(mutation.id, failureMessage)
            }
        )
        // A failed dependent mutation stops the pass unless its resource went to review.
        if (
            failure.isFailure &&
            !mutation.isIndependent() &&
            calendarMutationResourceKey(mutation) !in versionReviewResourceKeys
        ) break
    }
    // Computed after every removal and failure record of this pass, so the result reflects the
    // stored queue.
    queue.processingResult(completed, lastError, mailDeliveries)
}
