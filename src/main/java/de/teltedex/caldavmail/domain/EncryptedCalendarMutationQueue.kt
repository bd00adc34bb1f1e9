/*
 * Keeps a persistent queue of pending calendar changes (saves, deletes, series moves, invitation
 * responses and time proposals) in SecureTextStorage under one key. Every operation decodes the
 * whole list, changes it and re-encodes it, all inside one mutex so these read-modify-write steps
 * never interleave. Enqueue methods merge or reject mutations by an entity key built from the
 * source id and the event. The methods that act on one entry by id update or drop that entry. Each
 * write bumps a counter that observers can watch.
 */
package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 1)
class EncryptedCalendarMutationQueue(private val storage: SecureTextStorage) : CalendarMutationQueue {
  /**
   * Mutex is not reentrant, so the private helpers used inside withLock (read, write,
   * checkNoPendingSeriesChange) must never lock again. enqueueResponse and enqueueProposal stay
   * unlocked because enqueueStatusMutation takes the lock.
   */
  private val mutex = Mutex()
  /**
   * Its value is only a change signal: it starts at 0 and rises by one on every write.
   */
  override val changes = MutableStateFlow(0L)
  override suspend fun pending(): List<PendingCalendarMutation> = mutex.withLock { read() }

  override suspend fun enqueueSave(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent): CalendarEvent = mutex.withLock {
    val operations = read().toMutableList()
    // A blank uid marks a new local event. It gets a generated "morga-pending-" uid with resource
    // and etag cleared, which enqueueDelete later recognizes. The draft is returned so the caller
    // learns the assigned uid.
    val draft = if (event.uid.isBlank()) event.copy(uid = "morga-pending-${newCalendarRecordId()}", resourceId = "", etag = "") else event
    val key = entityKey(sourceId, draft)
    checkNoPendingSeriesChange(operations, key)
    // A queued SAVE for the same entity is replaced in place, keeping its id (or a fresh one if
    // null) and creation time. Repeated edits therefore collapse into one entry at its original
    // position. Fields not passed here take the constructor's defaults.
    val existing = operations.indexOfLast { it.type == CalendarMutationType.SAVE && entityKey(it.sourceId, it.event) == key }
    val id = if (existing >= 0) operations[existing].id ?: newCalendarRecordId() else newCalendarRecordId()
    val created = if (existing >= 0) operations[existing].createdAtEpochMillis else currentMorgaEpochMillis()
    val mutation = PendingCalendarMutation(id, CalendarMutationType.SAVE, accountEmail, calendar, sourceId, draft, createdAtEpochMillis = created)
    if (existing >= 0) operations[existing] = mutation else operations.add(mutation)
    write(operations); draft
  }

  override suspend fun enqueueDelete(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent) = mutex.withLock {
    val operations = read().toMutableList()
    val key = entityKey(sourceId, event)
    checkNoPendingSeriesChange(operations, key)
    // Drops every queued mutation for this entity, whatever its type, before deciding what to add.
    operations.removeAll { entityKey(it.sourceId, it.event) == key }
    // An event with no resource and a pending uid exists only in the queue, so removing its save
    // is enough and no DELETE is queued.
    if (event.resourceId.isBlank() && event.uid.startsWith("morga-pending-")) {
      write(operations)
    } else {
      operations.add(PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.DELETE, accountEmail, calendar, sourceId, event))
      write(operations)
    }
  }

  override suspend fun enqueueSeriesMove(accountEmail: String, target: CalendarCollection, sourceId: String, event: CalendarEvent) = mutex.withLock {
    // require throws IllegalArgumentException. Only CalDAV events with a resource id and a
    // recognized etag, moved into a writable calendar, qualify.
    require(target.isWritable && event.origin == CalendarEventOrigin.CALDAV && event.resourceId.isNotBlank() &&
      calendarMailEtagIdentity(event.etag) != null)
    val operations = read()
    val key = entityKey(sourceId, event)
    // This is stricter than checkNoPendingSeriesChange: any pending mutation for the entity blocks
    // a move.
    if (operations.any { entityKey(it.sourceId, it.event) == key }) error("Für diese Terminserie gibt es noch eine ausstehende Änderung.")
    write(operations + PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.MOVE_SERIES, accountEmail, target, sourceId, event))
  }

  override suspend fun recordSeriesFingerprint(id: String, fingerprint: String, useCopyFallback: Boolean) = mutex.withLock {
    val operations = read()
    // Only an existing MOVE_SERIES entry may receive a fingerprint. Otherwise this throws
    // IllegalStateException.
    if (operations.none { it.id == id && it.type == CalendarMutationType.MOVE_SERIES }) error("Check failed.")
    write(operations.map { if (it.id == id) it.copy(seriesFingerprint = fingerprint, seriesCopyFallback = useCopyFallback) else it })
  }

  // Rejects a change while a reply review, a series move or series responses are still pending for the same entity.
  private fun checkNoPendingSeriesChange(operations: List<PendingCalendarMutation>, key: String) {
    // Each check throws IllegalStateException with the given message, aborting the caller before
    // anything is written.
    check(operations.none { it.replyReviewRequired && entityKey(it.sourceId, it.event) == key }) { "calendar.reply_review_required" }
    check(operations.none { it.type == CalendarMutationType.MOVE_SERIES && entityKey(it.sourceId, it.event) == key }) { "Diese Terminserie wird noch verschoben." }
    check(operations.none { it.type == CalendarMutationType.RESPOND_SERIES_OCCURRENCE && entityKey(it.sourceId, it.event) == key }) { "Für diese Terminserie stehen noch Antworten aus." }
  }

  override suspend fun enqueueResponse(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent, answer: InvitationAnswer, comment: String, notifyOrganizer: Boolean, recurrenceScope: CalendarRecurrenceScope) =
    enqueueStatusMutation(PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.RESPOND, accountEmail, calendar, sourceId, event, answer, comment, notifyOrganizer, recurrenceScope))

  override suspend fun enqueueSeriesResponses(accountEmail: String, calendar: CalendarCollection, sourceId: String, occurrences: List<CalendarEvent>, answer: InvitationAnswer, comment: String, notifyOrganizer: Boolean) = mutex.withLock {
    require(occurrences.isNotEmpty())
    val first = occurrences.first()
    // All occurrences must share the first one's CalDAV resource and base uid, and each must carry
    // a distinct, non-blank recurrence id.
    require(first.resourceId.isNotBlank() && occurrences.all { it.origin == CalendarEventOrigin.CALDAV && it.resourceId == first.resourceId &&
      calendarBaseUid(it) == calendarBaseUid(first) && !it.recurrenceId.isNullOrBlank() } &&
      occurrences.map { it.recurrenceId }.distinct().size == occurrences.size)
    val operations = read()
    val key = entityKey(sourceId, first)
    if (operations.any { entityKey(it.sourceId, it.event) == key }) error("Für diese Terminserie gibt es noch eine ausstehende Änderung.")
    // Caps the whole queue. For example, 9,990 queued entries plus 20 occurrences gives 10,010,
    // which is rejected.
    if (operations.size + occurrences.size > 10000) error("Bitte einen kürzeren Serienzeitraum auswählen.")
    // The shared batch id, timestamp and batch size let the occurrences be recognized as one reply
    // batch.
    val group = newCalendarRecordId(); val now = currentMorgaEpochMillis()
    write(operations + occurrences.map { PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.RESPOND_SERIES_OCCURRENCE, accountEmail, calendar, sourceId, it, answer, comment, notifyOrganizer, createdAtEpochMillis = now, replyBatchId = group, replyBatchSize = occurrences.size) })
  }

  override suspend fun enqueueProposal(accountEmail: String, calendar: CalendarCollection, sourceId: String, event: CalendarEvent, answer: InvitationAnswer, proposedStartEpochMillis: Long, proposedEndEpochMillis: Long, comment: String, recurrenceScope: CalendarRecurrenceScope) =
    enqueueStatusMutation(PendingCalendarMutation(newCalendarRecordId(), CalendarMutationType.PROPOSE_TIME, accountEmail, calendar, sourceId, event, answer, comment, recurrenceScope = recurrenceScope, proposedStartEpochMillis = proposedStartEpochMillis, proposedEndEpochMillis = proposedEndEpochMillis))

  private suspend fun enqueueStatusMutation(mutation: PendingCalendarMutation) = mutex.withLock {
    val operations = read().toMutableList(); val key = entityKey(mutation.sourceId, mutation.event)
    checkNoPendingSeriesChange(operations, key)
    // Only the newest answer or proposal for an entity survives. Queued saves and deletes for it
    // are kept.
    operations.removeAll { entityKey(it.sourceId, it.event) == key && (it.type == CalendarMutationType.RESPOND || it.type == CalendarMutationType.PROPOSE_TIME) }
    operations.add(mutation); write(operations)
  }

  override suspend fun remove(id: String) = mutex.withLock { write(read().filterNot { it.id == id }) }

  override suspend fun recordFailure(id: String, message: String) = mutex.withLock {
    // Counts the attempt and stores at most the first 500 characters of the message.
    write(read().map { if (it.id == id) it.copy(attemptCount = it.attemptCount + 1, lastError = message.take(500)) else it })
  }

  override suspend fun retryAfterVersionReview(expected: PendingCalendarMutation) {
    mutex.withLock {
      // The stored entry must still equal what the caller inspected. If it changed meanwhile, or
      // needs no version review, this throws instead of clearing the error.
      val operations = read(); check(operations.singleOrNull { it.id == expected.id } == expected && expected.needsVersionReview) { "calendar.version_review_changed" }
      write(operations.map { if (it.id == expected.id) it.copy(lastError = "") else it })
    }
  }

  override suspend fun finishLegacySaveVersionCheck(expected: PendingCalendarMutation, resume: Boolean) {
    mutex.withLock {
      val operations = read()
      // If the entry changed or needs no legacy check, nothing is written. Resuming clears the
      // error; otherwise a review marker is stored.
      if (expected.needsLegacySaveVersionCheck && operations.singleOrNull { it.id == expected.id } == expected) {
        write(operations.map { if (it.id == expected.id) it.copy(lastError = if (resume) "" else "calendar.save_version_review_required") else it })
      }
    }
  }

  override suspend fun setReplyReview(id: String, required: Boolean) = mutex.withLock {
    val operations = read()
    val updated = operations.map { if (it.id == id && it.requiresCalendarMailAccess) it.copy(replyReviewRequired = required) else it }
    // When no entry matched, the write is skipped, so changes is not bumped.
    if (updated != operations) write(updated)
  }

  /**
   * A missing stored value reads as an empty queue.
   */
  private suspend fun read(): List<PendingCalendarMutation> = storage.read(STORAGE_KEY)?.let(CalendarMutationQueueCodec::decode).orEmpty()

  private suspend fun write(operations: List<PendingCalendarMutation>) {
    // An empty queue removes the key rather than storing an empty encoding.
    if (operations.isEmpty()) storage.delete(STORAGE_KEY)
    else storage.write(STORAGE_KEY, CalendarMutationQueueCodec.encode(operations))
    changes.value += 1L
  }

  /**
   * Parts are joined with U+001F. A non-blank resource id takes precedence, so all occurrences
   * within one resource share a key. Without a resource, the uid plus recurrence id keeps single
   * occurrences apart.
   */
  private fun entityKey(sourceId: String, event: CalendarEvent) =
    buildString {
      append(sourceId).append('\u001F')
      if (event.resourceId.isNotBlank()) append("resource:").append(event.resourceId)
      else append("uid:").append(event.uid).append('\u001F').append(event.recurrenceId.orEmpty())
    }

  private companion object { const val STORAGE_KEY = "calendar-mutation-queue-v1" }
}
