/*
 * Keeps all calendar events, calendar definitions and cloud bookkeeping as one snapshot in
 * SecureTextStorage under a single key. Each public operation takes the mutex, calls read to
 * decode the snapshot, derives a new immutable snapshot and passes it to write, which reconciles
 * it with the stored state, validates it, encodes it and increments changes. Records that carry
 * stored original documents are delegated to CalendarOriginalDocuments, which receives snapshots
 * and returns new ones without writing. External CalDAV and device refreshes load data outside the
 * main lock behind a per-source lock and compare a per-source version counter before and after
 * loading, so their results are dropped if a confirm, delete or CalDAV upsert bumped that counter
 * in the meantime. Cloud synchronisation runs under a separate cloudMutex and reaches back into
 * the internal receive and acknowledge methods, which write with localOriginalChanges set to
 * false.
 */
package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Implements CalendarEventStore on top of one SecureTextStorage. All persistent state is the
 * encoded snapshot. The only in-memory state is the last seen set of original-bound record ids,
 * the refresh version counters and the per-source refresh locks, so a second instance on the same
 * storage would not share those counters.
 */
class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
) : CalendarEventStore {
    /**
     * Shares the same storage as the store, but here it only transforms and validates snapshots
     * handed to it. Every result it returns is persisted by this class through write.
     */
    private val originals = CalendarOriginalDocuments(storage)

    /**
     * Record ids that referenced an original document as of the last read or write. It is null
     * until the first read of this instance. write uses it as the baseline for
     * requireOriginalRetention and decodes the stored text instead while it is still null.
     */
    private var lastReadOriginalIds: Set<String>? = null

    /**
     * Guards every read-modify-write of the snapshot and both in-memory maps. A kotlinx Mutex is
     * not reentrant, so helpers such as upsertLocked, replaceSourceLocked and withoutEvent expect
     * the caller to hold it already and must never lock it again.
     */
    private val mutex = Mutex()

    /**
     * Serialises whole synchronizeCloud runs. It is taken before mutex, and mutex is held only
     * briefly inside it, so other store operations can still run while a synchronisation is under
     * way.
     */
    private val cloudMutex = Mutex()

    /**
     * Per-source counter that starts absent, which reads as null, then goes to 1, 2 and so on.
     * Example: a refresh records null, a CalDAV delete during its load sets 1, and the refresh
     * then sees 1 != null and discards what it loaded.
     */
    private val externalRefreshVersions: MutableMap<String, Long> = HashMap()

    /**
     * One Mutex per source id, created lazily under mutex by getOrPut. Entries are never removed
     * here, so the same lock object serialises every later refresh of that source.
     */
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()

    /**
     * Exposes the same CalendarOriginalDocuments instance to internal callers; receiveCloudPage
     * also goes through this accessor.
     */
    internal val originalDocuments: CalendarOriginalDocuments
        get() = originals

    /**
     * Incremented by exactly one after each successful write. The counter starts at 0 for each
     * instance and is not persisted, so observers can only rely on it changing, not on its
     * absolute value.
     */
    override val changes = MutableStateFlow(0L)

    /**
     * read may write on its own when decoding repaired data or retention changed it, so even this
     * query can persist data and increment changes.
     */
    override suspend fun snapshot(): CalendarEventStoreSnapshot {
        return mutex.withLock {
            read()
        }
    }

    /**
     * The caller gets an export built from the current snapshot while the lock is held; the format
     * of the file comes entirely from originals.
     */
    override suspend fun exportCalendarFile(sourceId: String): CalendarFileExport {
        return mutex.withLock {
            originals.exportSnapshot(read(), sourceId)
        }
    }

    /**
     * Returns the events of the given sources that overlap the range, with local series expanded
     * into occurrences and everything sorted by start across sources.
     */
    override suspend fun load(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        includeDeclined: Boolean,
    ): List<CalendarEvent> {
        return mutex.withLock {
            val events = read().eventsInRange(sourceIds, fromEpochMillis, toEpochMillis)
            if (includeDeclined) {
                events
            } else {
                // The filter runs after series expansion, so expanded occurrences whose
                // participation status is DECLINED are dropped as well.
                events.filterNot { it.participationStatus == InvitationAnswer.DECLINED }
            }
        }
    }

    private companion object {
        private const val STORAGE_KEY = "calendar-event-store-v1"
    }

    /**
     * Applies a completed server-side move of a CalDAV resource by dropping its records from the
     * source calendar only. The target calendar gains the resource only through its next refresh.
     */
    override suspend fun confirmCalDavSeriesMove(sourceId: String, targetId: String, resourceId: String) {
        mutex.withLock {
            // A blank resource id or identical calendars throw IllegalArgumentException before
            // anything is read.
            require(resourceId.isNotBlank() && sourceId != targetId)
            val snapshot = read()
            write(
                snapshot.copy(
                    records = snapshot.records.filterNot {
                        // Matches on source, CALDAV origin and resource id, so every occurrence of
                        // the resource is removed, master and overrides alike. The records vanish
                        // outright rather than becoming tombstones.
                        it.sourceId == sourceId &&
                            it.event.origin == CalendarEventOrigin.CALDAV &&
                            it.event.resourceId == resourceId
                    },
                ),
            )
            // Both calendars changed, so both need a fresh external refresh.
            listOf(sourceId, targetId).forEach { calendarId ->
                externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
            }
        }
    }

    /**
     * Applies the server's answer to saving or deleting a single CalDAV occurrence. expected is
     * the version the edit was based on and saved is what the server now holds.
     */
    override suspend fun confirmCalDavGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent,
        deleted: Boolean,
    ) {
        mutex.withLock {
            val snapshot = read()
            val sourceId = expected.calendarId
            write(
                snapshot.copy(
                    records = snapshot.records.mapNotNull { record ->
                        if (
                            record.sourceId != sourceId ||
                            record.event.origin != CalendarEventOrigin.CALDAV ||
                            record.event.resourceId != expected.resourceId ||
                            record.event.etag != expected.etag
                        ) {
                            /**
                             * Records of other resources, or with an etag different from expected,
                             * stay untouched. A differing etag means the stored record is not the
                             * version the edit started from, so only a later refresh may change
                             * it.
                             */
                            return@mapNotNull record
                        }
                        if (
                            record.event.uid == expected.uid &&
                            record.event.recurrenceId == expected.recurrenceId
                        ) {
                            // For the edited occurrence itself, deletion returns null so
                            // mapNotNull drops the record, and a save replaces the event wholesale
                            // with saved, without merging.
                            if (deleted) null else record.copy(event = saved)
                        } else {
                            // Other occurrences of the same resource only take over the new etag.
                            record.copy(
                                event = record.event.copy(
                                    etag = saved.etag,
                                ),
                            )
                        }
                    },
                ),
            )
            // Bumping the counter makes a refresh that started before this confirmation discard
            // its loaded data instead of overwriting the confirmed state.
            externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
        }
    }

    /**
     * Applies the result of editing or deleting one device-calendar occurrence; a null saved means
     * the occurrence was deleted.
     */
    override suspend fun confirmDeviceGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent?,
        cloudEligible: Boolean,
    ) {
        mutex.withLock {
            // Fails with IllegalArgumentException unless expected carries a device occurrence key,
            // so only device calendar occurrences pass.
            require(deviceCalendarOccurrenceKey(expected) != null)
            val current = read()
            if (saved != null) {
                // The arguments are positional. cloudEligible is passed through and
                // replaceAttachments is false, and upsertLocked writes the snapshot itself.
                upsertLocked(
                    current,
                    expected.calendarId,
                    expected.sourceName,
                    saved,
                    cloudEligible,
                    false,
                )
            } else {
                // withoutEvent returns the same instance when nothing matched, so the inequality
                // check skips a pointless write.
                val updated = current.withoutEvent(expected.calendarId, expected, cloudEligible)
                if (updated != current) {
                    write(updated)
                }
            }
            // Bump the refresh version of the calendar so observers reload it.
            externalRefreshVersions[expected.calendarId] =
                (externalRefreshVersions[expected.calendarId] ?: 0L) + 1L
        }
    }

    /**
     * Reconciles all stored records of one source inside the window with a freshly loaded event
     * list. The caller must hold mutex. Records of the source outside the window and all other
     * sources survive unchanged.
     */
    private suspend fun replaceSourceLocked(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        windowStartEpochMillis: Long,
        windowEndEpochMillis: Long,
        cloudEligible: Boolean,
    ) {
        val snapshot = read()
        // Captured once so every record created or changed in this pass carries the same
        // modification time.
        val now = currentMorgaEpochMillis()
        // associateBy keeps the last event per identity, so duplicates in the loaded list collapse
        // into one.
        val incomingByIdentity = events.associateBy { identity(it) }
        // Because && binds tighter than ||, a record of this source is reconciled if it overlaps
        // the window or if it is a CalDAV record whose identity is among the loaded events.
        // Example with window [100, 200): a record spanning 50 to 100 fails the overlap test
        // because 100 > 100 is false, so it is preserved unless the load contains its identity.
        val (stored, preserved) = snapshot.records.partition { stored ->
            stored.sourceId == sourceId && (
                stored.event.endEpochMillis > windowStartEpochMillis &&
                    stored.event.startEpochMillis < windowEndEpochMillis ||
                    stored.event.hasCalDavIdentity() && incomingByIdentity.containsKey(identity(stored.event))
                )
        }
        // Keyed by the same identity function as the loaded events, so an exact match needs no
        // further search.
        val existingByIdentity = stored.associateBy { identity(it.event) }
        val records = preserved.toMutableList()
        // Records already claimed by an exact identity match. The fallback matching below must
        // never hand them to a different incoming event.
        val reservedIncomingRecordIds = incomingByIdentity.mapNotNull { (identity, _) ->
            existingByIdentity[identity]?.recordId
        }.toHashSet()
        // Collects each stored record matched so far. The records left out of this set after the
        // loop are the ones the source no longer reports.
        val replacementIncomingRecordIds = linkedSetOf<String>()
        incomingByIdentity.forEach { (identity, incoming) ->
            // Events without a CalDAV identity may take over a still unmatched, unreserved record.
            val existing = existingByIdentity[identity]
                ?: if (incoming.hasCalDavIdentity()) {
                    null
                } else {
                    // Fallback for events without a CalDAV identity: calendarEventUpsertIndex
                    // chooses among the stored records that are still unmatched and unreserved,
                    // and getOrNull turns its -1 into null.
                    existingByIdentity.values
                        .filterNot { it.recordId in replacementIncomingRecordIds || it.recordId in reservedIncomingRecordIds }
                        .let { candidates ->
                            candidates.getOrNull(calendarEventUpsertIndex(candidates, sourceId, incoming))
                        }
                }
            existing?.let { replacementIncomingRecordIds += it.recordId }
            // The loaded event is stamped with this source's id and name before merging, so
            // callers need not set them.
            val normalized = incoming.copy(calendarId = sourceId, sourceName = sourceName)
            // Without a matched record, the source's non-deleted base event of the same series seeds the merge.
            val seededByBase = existing
                ?: snapshot.records.firstOrNull { stored ->
                    !stored.deleted &&
                        stored.sourceId == sourceId &&
                        calendarBaseUid(stored.event) == calendarBaseUid(incoming) &&
                        stored.event.recurrenceId.isNullOrBlank()
                }
            // With neither a matched record nor a base event, the merge starts from null and the
            // result follows normalized alone.
            val sourceEvent = mergeCalendarEventFromSource(
                seededByBase?.event,
                normalized,
            )
            // Order matters here. A record with a pending conflict is kept verbatim, a locally
            // deleted record that is not yet uploaded keeps its deletion, and an unmatched event
            // becomes a new record that is dirty only when cloudEligible. An unchanged live record
            // only gains the dirty flag when it was never uploaded (remoteRevision 0). Everything
            // else is overwritten, revived and gets localVersion + 1.
            val next = when {
                existing?.conflict != null -> existing
                existing != null && existing.deleted && existing.dirty -> existing
                existing == null -> StoredCalendarEvent(
                    recordId = newCalendarRecordId(),
                    sourceId = sourceId,
                    event = sourceEvent,
                    dirty = cloudEligible,
                    modifiedAtEpochMillis = now,
                )
                existing.event == sourceEvent && !existing.deleted -> existing.copy(
                    dirty = existing.dirty || (cloudEligible && existing.remoteRevision == 0L),
                )
                else -> existing.copy(
                    event = sourceEvent,
                    dirty = existing.dirty || cloudEligible,
                    deleted = false,
                    modifiedAtEpochMillis = now,
                    localVersion = existing.localVersion + 1,
                )
            }
            records += next
        }
        // Leftover stored records in the window that matched no loaded event, meaning the source
        // no longer reports them.
        existingByIdentity.values
            .filterNot { it.recordId in replacementIncomingRecordIds }
            .forEach { stored ->
                when {
                    // Active cancellations, conflicts and pending deletions are kept. With
                    // cloudEligible the rest become dirty tombstones, so the deletion reaches the
                    // cloud; otherwise they fall into the else branch and disappear.
                    stored.event.cancellation != null && !stored.deleted -> records += stored
                    stored.conflict != null -> records += stored
                    stored.deleted && stored.dirty -> records += stored
                    cloudEligible -> records += stored.copy(
                        dirty = true,
                        deleted = true,
                        modifiedAtEpochMillis = now,
                        localVersion = stored.localVersion + 1,
                    )
                    else -> Unit
                }
            }
        // The records end up ordered as preserved records first, then the loaded events in input
        // order, then the kept leftovers.
        write(snapshot.copy(records = records))
    }

    /**
     * Only CALDAV upserts bump the source's refresh version. Local or device upserts leave a
     * running refresh free to apply its result.
     */
    override suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
    ): CalendarEvent = mutex.withLock {
        val snapshot = read()
        val stored = upsertLocked(
            current = snapshot,
            sourceId = sourceId,
            sourceName = sourceName,
            event = event,
            cloudEligible = cloudEligible,
            replaceAttachments = replaceAttachments,
        )
        if (event.origin == CalendarEventOrigin.CALDAV) {
            externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
        }
        stored
    }


    /**
     * Inserts or updates one event and writes the snapshot. The caller must hold mutex. Returns
     * the event as finally stored, which originals may have rewritten. originalParticipant and
     * originalCancellation are only passed on to the original-document handling.
     */
    private suspend fun upsertLocked(
        current: CalendarEventStoreSnapshot,
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
        originalParticipant: String? = null,
        originalCancellation: Boolean = false,
    ): CalendarEvent {
        val stampedEvent = event.copy(calendarId = sourceId, sourceName = sourceName)
        // calendarEventUpsertIndex gives -1 when no stored record matches, and getOrNull then
        // yields null for existing.
        val existingIndex = calendarEventUpsertIndex(current.records, sourceId, stampedEvent)
        val existing = current.records.getOrNull(existingIndex)
        val merged = mergeCalendarEventFromSource(existing?.event, stampedEvent)
        // With replaceAttachments the incoming attachment list wins, even when it is empty.
        // Otherwise the merge decides which attachments survive.
        val updated = if (replaceAttachments) {
            merged.copy(attachments = stampedEvent.attachments)
        } else {
            merged
        }
        val records = current.records.toMutableList()
        val record = if (existingIndex >= 0) {
            val previous = records[existingIndex]
            // An identical live event keeps its timestamp and version. Because && binds tighter
            // than ||, it only gains the dirty flag when cloudEligible and the record was never
            // uploaded.
            if (previous.event == updated && !previous.deleted) {
                previous.copy(dirty = previous.dirty || cloudEligible && previous.remoteRevision == 0L)
            } else {
                // A changed event, or one stored as a tombstone, is overwritten and revived, gets
                // localVersion + 1 and a new modification time. dirty is never cleared here.
                previous.copy(
                    event = updated,
                    dirty = previous.dirty || cloudEligible,
                    deleted = false,
                    modifiedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = previous.localVersion + 1L,
                )
            }
        } else {
            // A new record gets a fresh id and is dirty only when cloudEligible.
            StoredCalendarEvent(
                recordId = newCalendarRecordId(),
                sourceId = sourceId,
                event = updated,
                dirty = cloudEligible,
                modifiedAtEpochMillis = currentMorgaEpochMillis(),
            )
        }
        // Replacing in place keeps the record's position in the list; a new record is appended at
        // the end.
        if (existingIndex >= 0) {
            records[existingIndex] = record
        } else {
            records += record
        }
        val updatedSnapshot = current.copy(records = records)
        // The stored original only needs editing when its projected content has changed.
        val snapshotWithOriginal = if (record.original == null ||
            existing?.event?.let { it.originalProjection() } == updated.originalProjection()
        ) {
            // A new record that carries a recurrence id may belong to a local series with an
            // original document. In that case originals must also create the stored original for
            // this occurrence.
            if (existingIndex < 0 &&
                updated.recurrenceId?.isNotBlank() == true
            ) {
                // Candidates are live local series masters in the same source whose uid equals the
                // new occurrence's base uid and which hold an original.
                val matchingSeries = current.records.filter { stored ->
                    !stored.deleted &&
                            stored.sourceId == sourceId &&
                            stored.event.uid == calendarBaseUid(updated) &&
                            stored.event.isLocalSeriesMaster() &&
                            stored.original != null
                }
                when {
                    // With no such master the plain snapshot is written. More than one throws
                    // IllegalArgumentException, and nothing is written because write comes later.
                    matchingSeries.isEmpty() -> updatedSnapshot
                    matchingSeries.size != 1 ->
                        throw IllegalArgumentException("Die Originalserie ist nicht eindeutig zugeordnet.")

                    else -> originals.createStoredOriginalOccurrence(
                        updatedSnapshot,
                        record,
                        matchingSeries.single(),
                        originalParticipant,
                        originalCancellation,
                    )
                }
            } else {
                updatedSnapshot
            }
        } else {
            // Reached when the record has an original whose projection changed. originals rewrites
            // that original together with the snapshot.
            originals.editStoredOriginal(
                updatedSnapshot,
                record,
                originalParticipant,
                cancellation = originalCancellation,
            )
        }
        // Writes whichever snapshot was chosen above; any validation failure inside write leaves
        // storage unchanged.
        write(snapshotWithOriginal)
        // The record is looked up again by id because originals may have replaced its event.
        return snapshotWithOriginal.records.first { it.recordId == record.recordId }.event
    }

    /**
     * Records the user's own answer to an invitation on a local event. It rejects with
     * CalendarGridConflict if the event changed since the caller read expected.
     */
    override suspend fun updateLocalParticipation(
        expected: CalendarEvent,
        participant: String,
        answer: InvitationAnswer,
    ): CalendarEvent {
        return mutex.withLock {
            val current = read()
            // findOccurrence returning null means the occurrence is gone, which is reported as a
            // conflict.
            val selected = current.findOccurrence(expected) ?: throw CalendarGridConflict()
            // All checks must hold. The event is local and not cancelled, its sequence and
            // participation status still equal what the caller saw, the organizer is non-blank and
            // unchanged, the participant is not the organizer and is an attendee. Addresses are
            // compared ignoring case.
            val permitted = selected.origin == CalendarEventOrigin.MORGA_LOCAL &&
                selected.cancellation == null &&
                selected.sequence == expected.sequence &&
                selected.participationStatus == expected.participationStatus &&
                selected.organizer.isNotBlank() &&
                selected.organizer.equals(expected.organizer, ignoreCase = true) &&
                !selected.organizer.equals(participant, ignoreCase = true) &&
                selected.attendees.any { it.equals(participant, ignoreCase = true) }
            if (!permitted) throw CalendarGridConflict()
            // Any key equal to participant ignoring case is removed before participant is added,
            // so exactly one entry remains. Example: {"A@x": ACCEPTED} with participant "a@x" and
            // answer DECLINED becomes {"a@x": DECLINED}.
            val updated = selected.copy(
                // An occurrence with a recurrence id loses its recurrence rule once answered.
                recurrenceRule = if (selected.recurrenceId.isNullOrBlank()) selected.recurrenceRule else null,
                participationStatus = answer,
                attendeeStatuses = selected.attendeeStatuses
                    .filterKeys { !it.equals(participant, ignoreCase = true) } + (participant to answer),
            )
            // Positional arguments: cloudEligible false, replaceAttachments false, participant as
            // originalParticipant and no cancellation.
            upsertLocked(
                current,
                updated.calendarId,
                selected.sourceName,
                updated,
                false,
                false,
                participant,
                false,
            )
        }
    }

    /**
     * Moves or deletes one editable grid occurrence of a local calendar. A null proposal means
     * deletion. It returns the edited occurrence, or throws CalendarGridConflict when the store no
     * longer matches expected.
     */
    override suspend fun editLocalGridOccurrence(
        expected: CalendarEvent,
        proposal: CalendarEvent?,
        cloudEligible: Boolean
    ): CalendarEvent? = mutex.withLock {
        // Team calendar ids, identified by the "team-calendar:" prefix, and non-editable
        // occurrences fail with IllegalArgumentException.
        require(expected.isGridEditableOccurrence() && !expected.calendarId.startsWith("team-calendar:"))
        val sourceId = expected.calendarId
        val snapshot = read()
        // The lookup goes through eventsInRange, so occurrences that exist only by expanding a
        // series master are found too.
        val range = expected.gridOccurrenceWindow()
        val current = snapshot.eventsInRange(
            setOf(sourceId),
            range.first,
            range.last
        ).singleOrNull {
            // Exactly one occurrence must match uid, recurrence id and editability, and it must
            // still have expected's schedule; zero or several matches both end in
            // CalendarGridConflict.
            it.uid == expected.uid &&
                it.recurrenceId == expected.recurrenceId &&
                it.isGridEditableOccurrence()
        }?.takeIf { it.sameGridSchedule(expected) } ?: throw CalendarGridConflict()
        // Checks conflicts on the whole series: any conflicting record with the same base uid
        // blocks the edit if it is the master (null recurrence id) or this very occurrence.
        val seriesUid = calendarBaseUid(current)
        val hasConflict = snapshot.records.any { record ->
            record.sourceId == sourceId &&
                record.conflict != null &&
                calendarBaseUid(record.event) == seriesUid &&
                (record.event.recurrenceId == null || record.event.recurrenceId == current.recurrenceId)
        }
        if (hasConflict) throw CalendarGridConflict()
        // A missing proposal keeps the current times; the edit always bumps the sequence.
        val edited = current.copy(
            startEpochMillis = proposal?.startEpochMillis ?: current.startEpochMillis,
            endEpochMillis = proposal?.endEpochMillis ?: current.endEpochMillis,
            sequence = current.sequence + 1,
            recurrenceRule = null,
            etag = ""
        )
        // On deletion the returned edited value is never stored. withoutEvent removes the
        // occurrence and, for a local series occurrence, adds an EXDATE to its master.
        if (proposal == null) {
            val updated = snapshot.withoutEvent(sourceId, current, cloudEligible)
            write(updated)
            edited
        } else {
            // Zero-length results pass; only an end before the start fails.
            require(edited.endEpochMillis >= edited.startEpochMillis)
            // The edited occurrence has no recurrence rule and an empty etag and goes through
            // upsertLocked, which either updates the matching record or adds one.
            upsertLocked(
                current = snapshot,
                sourceId = sourceId,
                sourceName = current.sourceName,
                event = edited,
                cloudEligible = cloudEligible,
                replaceAttachments = false,
            )
        }
    }

    // Moves a local event family to another local calendar and returns the moved event.
    private suspend fun moveLocalFamily(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean,
        series: Boolean
    ): CalendarEvent = mutex.withLock {
        // The original must be a local master with a uid. Its series-master status must match the
        // series flag, so moveLocalSeries rejects single events and moveLocalEvent rejects series.
        require(original.origin == CalendarEventOrigin.MORGA_LOCAL && original.uid.isNotBlank())
        require(original.recurrenceId.isNullOrBlank() && original.isLocalSeriesMaster() == series)
        require(edited.origin == CalendarEventOrigin.MORGA_LOCAL && edited.uid == original.uid)
        // The edited event must keep the uid, stay free of a recurrence id and name a different,
        // non-blank calendar.
        require(edited.recurrenceId.isNullOrBlank() && edited.calendarId.isNotBlank() && edited.calendarId != original.calendarId)
        val current = read()
        // Only live records take part; tombstones stay in the old calendar.
        val active = current.records.filterNot { it.deleted }
        val targetRecords = active.filter { it.sourceId == edited.calendarId }
        // Every live record of the target must be local and none may share the base uid. An empty
        // target passes both checks. A failure throws IllegalStateException.
        check(targetRecords.all { it.event.origin == CalendarEventOrigin.MORGA_LOCAL }) {
            "Der Zielkalender ist kein lokaler MOrga-Kalender."
        }
        check(targetRecords.none { calendarBaseUid(it.event) == original.uid }) {
            "Im Zielkalender gibt es bereits einen Termin mit dieser Serienkennung."
        }
        // The family is the master plus all live local overrides in the source calendar that share
        // its base uid.
        val family = active.filter {
            it.sourceId == original.calendarId && it.event.origin == CalendarEventOrigin.MORGA_LOCAL && calendarBaseUid(it.event) == original.uid
        }
        val master = family.singleOrNull { it.event.recurrenceId.isNullOrBlank() }
        // master must still equal original, which catches concurrent edits. A single event must be
        // alone, since overrides only go with a series, and no member may be in conflict.
        check(master?.event == original && (series || family.size == 1) && family.none { it.conflict != null }) {
            "Der Termin hat sich geändert. Bitte erneut öffnen."
        }
        // As soon as any member carries an original, originals moves the whole family. The !!
        // holds because the check above already required master?.event to equal the non-null
        // original.
        if (family.any { it.original != null }) {
            val rebound = originals.moveStoredOriginalFamily(current, family, edited, cloudEligible)
            write(rebound)
            return@withLock rebound.records.single { it.recordId == master!!.recordId }.event
        }
        // Otherwise each member is rewritten in place. The master takes edited's content and the
        // overrides keep their own, all get the target calendar's id and name, localVersion + 1
        // and one shared timestamp.
        val familyIds = family.mapTo(HashSet()) { it.recordId }
        val persisted = currentMorgaEpochMillis()
        val updated = current.records.map { record ->
            if (record.recordId !in familyIds) return@map record
            val movedEvent = (if (record == master) edited else record.event).copy(calendarId = edited.calendarId, sourceName = edited.sourceName)
            record.copy(
                sourceId = edited.calendarId,
                event = movedEvent,
                dirty = record.dirty || cloudEligible,
                modifiedAtEpochMillis = persisted,
                localVersion = record.localVersion + 1L
            )
        }
        val next = current.copy(records = updated)
        // Returns edited itself rather than the stored record; its calendarId already equals the
        // target by the require above.
        write(next); return@withLock edited
    }

    override suspend fun moveLocalSeries(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent? =
        moveLocalFamily(original, edited, cloudEligible, series = true)

    override suspend fun moveLocalEvent(
        original: CalendarEvent,
        edited: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEvent? =
        moveLocalFamily(original, edited, cloudEligible, series = false)

    /**
     * The refresh version is bumped even when nothing matched, but only for CALDAV events.
     */
    override suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean) = mutex.withLock {
        val current = read()
        val next = current.withoutEvent(sourceId, event, cloudEligible)
        if (next != current) write(next)
        if (event.origin == CalendarEventOrigin.CALDAV) externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
    }

    /**
     * Computes the snapshot without the given event and never writes. The caller must hold mutex
     * and persist the result. It returns this same instance when nothing matches.
     */
    private suspend fun CalendarEventStoreSnapshot.withoutEvent(
        sourceId: String,
        event: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEventStoreSnapshot {
        val targetIdentity = identity(event)
        val seriesUid = calendarBaseUid(event)
        // A local occurrence with a recurrence id also needs its live series master in the same
        // source, which receives an EXDATE below; -1 means there is none.
        val seriesIndex = if (
            event.origin == CalendarEventOrigin.MORGA_LOCAL &&
            !event.recurrenceId.isNullOrBlank()
        ) {
            records.indexOfFirst { record ->
                !record.deleted &&
                    record.sourceId == sourceId &&
                    record.event.uid == seriesUid &&
                    record.event.isLocalSeriesMaster()
            }
        } else {
            -1
        }
        // Selects the live records of this source that match the target's identity or one of the
        // three wider rules below.
        val indexes = records.indices.filter { index ->
            val occurrence = records[index]
            !occurrence.deleted &&
                occurrence.sourceId == sourceId &&
                if (identity(occurrence.event) == targetIdentity) {
                    true
                } else {
                    // A device event without recurrence id or occurrence key but with a resource
                    // id removes every record sharing that resource id.
                    val deviceOccurrence =
                        event.recurrenceId.isNullOrBlank() &&
                            deviceCalendarOccurrenceKey(event) == null &&
                            !event.resourceId.isNullOrBlank() &&
                            occurrence.event.resourceId == event.resourceId
                    // Same non-blank uid and same recurrence id, where null equals null, matches
                    // records whose identity differs from the target's.
                    val virtualOccurrence =
                        !event.uid.isNullOrBlank() &&
                            occurrence.event.uid == event.uid &&
                            occurrence.event.recurrenceId == event.recurrenceId

                    // Deleting a local series master also removes all local records sharing its
                    // base uid, meaning its overrides.
                    val localSeriesOccurrence =
                        event.isLocalSeriesMaster() &&
                            occurrence.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                            calendarBaseUid(occurrence.event) == seriesUid
                    deviceOccurrence || virtualOccurrence || localSeriesOccurrence
                }
        }
        // Returning this unchanged lets callers detect the no-op by comparing snapshots.
        if (indexes.isEmpty() && seriesIndex < 0) return this
        val deletedRecordIds = indexes.mapTo(HashSet()) { records[it].recordId }
        // When originals returns a snapshot, it has handled the whole removal itself, and the
        // EXDATE and tombstone steps below are skipped.
        originals.removeOriginalSelection(
            this,
            sourceId,
            event,
            deletedRecordIds,
            cloudEligible
        )?.let { return it }
        val next = records.toMutableList()
        if (seriesIndex >= 0) {
            val current = next[seriesIndex]
            // Cannot fail: seriesIndex is only set when the recurrence id is not blank.
            val occurrenceDate = requireNotNull(event.recurrenceId)
            // An 8-character recurrence id, the iCalendar DATE form, gets the VALUE=DATE variant;
            // any other length is written as a plain EXDATE value.
            val exception =
                if (occurrenceDate.length == 8) "EXDATE;VALUE=DATE:$occurrenceDate" else "EXDATE:$occurrenceDate"
            val properties = current.event.recurrenceProperties
            // Exact line comparison makes a repeated deletion idempotent, so no second identical
            // EXDATE appears.
            if (properties.lineSequence().none { line -> line == exception }) {
                // Trailing CR and LF are trimmed, an empty property block is dropped, and lines
                // are joined and ended with CRLF. Example: "RRULE:FREQ=DAILY\r\n" becomes
                // "RRULE:FREQ=DAILY\r\nEXDATE:X\r\n", and "" becomes "EXDATE:X\r\n".
                val updatedProperties = listOf(properties.trimEnd('\r', '\n'), exception)
                    .filter(String::isNotEmpty)
                    .joinToString("\r\n", postfix = "\r\n")
                next[seriesIndex] = current.copy(
                    event = current.event.copy(recurrenceProperties = updatedProperties),
                    dirty = current.dirty || cloudEligible,
                    modifiedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = current.localVersion + 1
                )
            }
        }
        // Cloud-eligible deletions become dirty tombstones so the cloud learns of them. Otherwise
        // records are removed, and removing in reverse order keeps the remaining ascending indexes
        // valid.
        if (cloudEligible) {
            for (index in indexes) {
                next[index] = next[index].copy(
                    dirty = true,
                    deleted = true,
                    modifiedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = next[index].localVersion + 1
                )
            }
        } else {
            for (index in indexes.asReversed()) next.removeAt(index)
        }
        return copy(records = next)
    }

    // Drops every local occurrence matching the cancelled invitation; returns whether the store changed.
    override suspend fun removeLocalCancelled(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
        cloudEligible: Boolean
    ): Boolean = mutex.withLock {
        // Two sets are collected: live stored occurrences without an original that this user had
        // answered, and occurrences that exist only by expanding a local master.
        val current = read()
        // Only records below format version 2 (without an original) are taken here; a blank stored
        // organizer matches any invitation organizer, compared after the last colon.
        val stored = current.records.asSequence()
            .filterNot { it.deleted || it.original != null }
            .map { it.event }
            .filter { event ->
                event.uid.equals(invitation.uid, ignoreCase = true) &&
                    (event.organizer.isBlank() ||
                        event.organizer.substringAfterLast(':').equals(
                            invitation.organizer.substringAfterLast(':'),
                            ignoreCase = true
                        )) &&
                    event.cancellation != null &&
                    event.attendeeStatuses.any { (email, status) ->
                        email.equals(ownEmail, ignoreCase = true) &&
                            (status == InvitationAnswer.DECLINED || status == InvitationAnswer.ACCEPTED)
                    } &&
                    event.recurrenceId.orEmpty() == invitation.recurrenceId
            }.toList()
        // Occurrences found only by expansion are included even when their master is cancelled,
        // and they are then filtered by calendarCancellationMatches.
        val legacy = current.unstoredLocalOccurrences(
            invitation.uid,
            invitation.organizer,
            invitation.recurrenceId,
            invitation.recurrenceTimeZone(),
            includeCancelled = true
        )
            .filter { calendarCancellationMatches(ownEmail, it, invitation) }
        // Sorting by a Boolean puts false first, so events without a recurrence id are removed
        // before occurrences. Example: [occurrence, master] becomes [master, occurrence].
        val target = (stored + legacy).sortedBy { !it.recurrenceId.isNullOrBlank() }
        // Each withoutEvent step works on the result of the previous one, so later removals see
        // earlier ones. The return value tells whether anything changed at all.
        var snapshot = current
        target.forEach { event ->
            snapshot = snapshot.withoutEvent(event.calendarId, event, cloudEligible)
        }
        if (snapshot != current) write(snapshot)
        snapshot != current
    }

    /**
     * Builds the visible events per source. It drops tombstones, applies
     * withCalendarFileCancellations, expands local series masters while skipping the recurrence
     * ids of their stored overrides, and keeps other events that overlap the range.
     */
    private fun CalendarEventStoreSnapshot.eventsInRange(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent> {
        return records.asSequence()
            .filter { it.sourceId in sourceIds }
            .groupBy { it.sourceId }
            .values
            .flatMap { records ->
                records
                    .filterNot { it.deleted }
                    .map { it.event }
                    .withCalendarFileCancellations()
                    .let { events ->
                        // Recurrence overrides grouped by the UID of their series master
                        val overridesByBase = events.asSequence()
                            .filter { it.recurrenceId != null }
                            .groupBy { calendarBaseUid(it) }
                        // Range test for non-series events with [100, 200): 90–100 is dropped,
                        // 100–100 is kept, 150–250 is kept and 200–210 is dropped.
                        events.flatMap { event ->
                            if (event.isLocalSeriesMaster()) {
                                // The recurrence ids of stored overrides are passed in so the
                                // expansion does not produce those instances a second time.
                                expandLocalSeries(
                                    event,
                                    overridesByBase[event.uid].orEmpty()
                                        .mapNotNull { it.recurrenceId },
                                    fromEpochMillis,
                                    toEpochMillis
                                )
                            } else if (event.endEpochMillis <= fromEpochMillis && event.startEpochMillis != fromEpochMillis || event.startEpochMillis >= toEpochMillis) {
                                // Outside the range; a zero-length event at the range start still counts
                                emptyList()
                            } else {
                                listOf(event)
                            }
                        }
                    }
            }
            .sortedBy { it.startEpochMillis }
    }

    /**
     * Lists the sources derived from the current snapshot while the lock is held.
     */
    override suspend fun knownSources(): List<CalendarCollection> =
        mutex.withLock { read().knownSources() }

    /**
     * Creates a calendar definition after trimming; the name must have 1 to 200 characters. The id
     * comes from newCalendarRecordId and the new definition is appended to the list.
     */
    override suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition =
        mutex.withLock {
            val clean = name.trim()
            require(clean.isNotEmpty() && clean.length <= 200) { "Ungültiger MOrga-Kalendername." }
            val created = MorgaCalendarDefinition(
                id = newCalendarRecordId(),
                name = clean
            )
            val snapshot = read()
            write(snapshot.copy(calendars = snapshot.calendars + created))
            created
        }

    /**
     * Handles a mail signal for an occurrence that exists only by series expansion. When the
     * signal changes the occurrence, it is stored as a record of its own. Returns whether anything
     * was written.
     */
    override suspend fun applyToUnstoredLocalOccurrence(
        ownEmail: String,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): Boolean = mutex.withLock {
        // Without a recurrence id there is no single occurrence to address, so nothing is read.
        if (signal.recurrenceId.isBlank()) return@withLock false
        val snapshot = read()
        val changes = snapshot.unstoredLocalOccurrences(
            signal.uid,
            signal.organizer,
            signal.recurrenceId,
            signal.timeZoneId,
        ).mapNotNull { occurrence ->
            val updated = applyCalendarSignal(ownEmail, occurrence, signal)
            // Occurrences the signal leaves unchanged produce no record.
            if (updated == occurrence) return@mapNotNull null
            StoredCalendarEvent(
                recordId = newCalendarRecordId(),
                sourceId = occurrence.calendarId,
                event = updated,
                dirty = cloudEligible,
                modifiedAtEpochMillis = currentMorgaEpochMillis(),
            )
        }
        if (changes.isEmpty()) return@withLock false
        // Gehört die Ausnahme zu einer eindeutigen lokalen Originalserie, wird auch ihr Original angelegt.
        val updatedSnapshot = changes.fold(snapshot) { current, record ->
            val withEvent = current.copy(records = current.records + record)
            // The master search runs on the snapshot that already contains the new record, and
            // only masters that hold an original count.
            val masters = withEvent.records.filter { candidate ->
                !candidate.deleted &&
                    candidate.sourceId == record.sourceId &&
                    candidate.event.uid == calendarBaseUid(record.event) &&
                    candidate.event.isLocalSeriesMaster() &&
                    candidate.original != null
            }
            if (masters.isEmpty()) return@fold withEvent
            // Several masters throw IllegalArgumentException, and nothing is written because the
            // write comes after the fold.
            require(masters.size == 1) { "Die Originalserie ist nicht eindeutig zugeordnet." }
            // The sender is passed as participant only for REPLY, and the cancellation flag only
            // for CANCEL.
            originals.createStoredOriginalOccurrence(
                withEvent,
                record,
                masters.single(),
                signal.sender.takeIf { signal.method == "REPLY" },
                signal.method == "CANCEL",
            )
        }
        write(updatedSnapshot)
        // Always true here because an empty change list returned false earlier.
        changes.isNotEmpty()
    }

    /**
     * Applies a mail signal to the stored version of event, or to event itself when nothing is
     * stored. It returns the resulting event and writes only when the signal changed something.
     */
    override suspend fun applyMailSignal(
        ownEmail: String,
        event: CalendarEvent,
        signal: CalendarMailSignal,
        cloudEligible: Boolean,
    ): CalendarEvent = mutex.withLock {
        val current = read()
        val index = calendarEventUpsertIndex(current.records, event.calendarId, event)
        val currentRecord = current.records.getOrNull(index)
        // A tombstoned record ignores the signal and returns its stored event.
        if (currentRecord?.deleted == true) {
            return@withLock currentRecord.event
        }
        val existing = currentRecord?.event
        // For a stored CALDAV event the caller's event is merged onto it first; for other origins
        // the stored event wins outright.
        val currentEvent = if (existing?.origin == CalendarEventOrigin.CALDAV) {
            mergeCalendarEventFromSource(existing, event)
        } else {
            existing ?: event
        }
        val updated = applyCalendarSignal(ownEmail, currentEvent, signal)
        // A no-op signal returns without writing.
        if (updated == currentEvent) return@withLock currentEvent
        // Blocks only a record that has both an original and a pending conflict.
        require(currentRecord == null || currentRecord.original == null || currentRecord.conflict == null) {
            "Bitte den Kalenderkonflikt vor der Antwortübernahme auflösen."
        }
        upsertLocked(
            current,
            updated.calendarId,
            updated.sourceName,
            updated,
            cloudEligible,
            false,
            signal.sender.takeIf { signal.method == "REPLY" },
            signal.method == "CANCEL",
        )
    }

    /**
     * Finds, for each live local series master matching uid and organizer (organizer compared
     * ignoring case), the expanded occurrence for recurrenceId, but only where its source holds no
     * record matching it yet. Without includeCancelled, cancelled masters are skipped.
     */
    private fun CalendarEventStoreSnapshot.unstoredLocalOccurrences(
        uid: String,
        organizer: String,
        recurrenceId: String,
        sourceTimeZoneId: String,
        includeCancelled: Boolean = false,
    ): List<CalendarEvent> {
        // A blank recurrence id cannot address an occurrence, so the result is empty.
        if (recurrenceId.isBlank()) return emptyList()
        val masters = records.filter { candidateRecord ->
            val candidate = candidateRecord.event
            !candidateRecord.deleted &&
                candidate.isLocalSeriesMaster() &&
                (includeCancelled || candidate.cancellation == null) &&
                candidate.uid == uid &&
                candidate.organizer.equals(organizer, ignoreCase = true)
        }
        if (masters.isEmpty()) return emptyList()
        // Converts the recurrence id, read in sourceTimeZoneId, to an instant. The expansion
        // window is built around that instant.
        val around = calendarRecurrenceEpoch(recurrenceId, sourceTimeZoneId)
        // Expand two days on either side of the recurrence instant.
        val margin = 172_800_000L
        // The any check also counts tombstones, so a deleted stored occurrence suppresses the
        // expanded one. A true result turns into null through takeUnless.
        return masters.mapNotNull { candidateRecord ->
            records
                .any { stored ->
                    stored.sourceId == candidateRecord.sourceId &&
                        calendarEventMatches(
                            stored.event,
                            uid,
                            organizer,
                            recurrenceId,
                            sourceTimeZoneId,
                        )
                }
                .takeUnless { it }
                ?.let {
                    expandLocalSeries(
                        candidateRecord.event,
                        emptyList(),
                        around - margin,
                        around + margin,
                    ).firstOrNull { occurrence ->
                        calendarEventMatches(
                            occurrence,
                            uid,
                            organizer,
                            recurrenceId,
                            sourceTimeZoneId,
                        )
                    }
                }
                ?.copy(cancellation = null)
        }
    }


    /**
     * Marks live local records that were never uploaded and are not yet dirty, so the next sync
     * sends them, each with localVersion + 1.
     */
    override suspend fun queueLocalCalendarsForSync(userId: String) {
        mutex.withLock {
            require(userId.isNotBlank())
            val current = read()
            // The store may be bound to at most one cloud user; a store that is not yet bound
            // accepts any non-blank id.
            require(current.cloudUserId.isEmpty() || current.cloudUserId == userId) {
                "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet."
            }
            val records = current.records.map { record ->
                if (
                    record.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                    !record.deleted &&
                    !record.dirty &&
                    record.remoteRevision == 0L
                ) {
                    record.copy(dirty = true, localVersion = record.localVersion + 1)
                } else {
                    record
                }
            }
            // When no record needed queueing, nothing is written and cloudUserId stays unbound.
            if (records != current.records) {
                write(current.copy(records = records, cloudUserId = userId))
            }
        }
    }



    /**
     * Renames a calendar: the trimmed name must have 1 to 120 characters and contain no CR or LF.
     */
    override suspend fun renameMorgaCalendar(sourceId: String, name: String) = mutex.withLock {
        val normalized = name.trim()
        require(normalized.isNotEmpty() && normalized.length <= 120 && '\n' !in normalized && '\r' !in normalized) { "Ungültiger MOrga-Kalendername." }
        val snapshot = read()
        // The default calendar file source may not be stored yet; it then falls back to the built-in definition.
        val calendar = snapshot.calendars.firstOrNull { it.sourceId == sourceId }
            ?: MorgaCalendarDefinition("00000000-0000-4000-8000-000000000000", "MOrga").takeIf { sourceId == defaultCalendarFileSourceId }
            ?: error("Der MOrga-Kalender ist nicht verfügbar.")
        // An unchanged name writes nothing. Otherwise the definition with the same id is replaced
        // by a copy with version + 1 and dirty set, and that copy moves to the end of the list.
        if (calendar.name != normalized) write(snapshot.copy(calendars = snapshot.calendars.filterNot { it.id == calendar.id } + calendar.copy(name = normalized, version = calendar.version + 1L, dirty = true)))
    }






    /**
     * Stores the sync cursor; an equal cursor writes nothing and a lower one throws unless rewind
     * is set.
     */
    internal suspend fun advanceCloud(cursor: Long, rewind: Boolean = false) {
        mutex.withLock {
            val current = read()
            // Moving the cursor backwards is only allowed when rewinding explicitly.
            require(rewind || cursor >= current.syncRevision)
            if (cursor != current.syncRevision) write(current.copy(syncRevision = cursor))
        }
    }

    /**
     * A missing entry yields an empty snapshot and an empty baseline for original retention, and
     * nothing is written.
     */
    private suspend fun read(): CalendarEventStoreSnapshot {
        val raw = storage.read("calendar-event-store-v1")
            ?: return CalendarEventStoreSnapshot().also { lastReadOriginalIds = emptySet() }
        var repaired = false
        // The callback only records that decoding had to repair the stored text.
        val decoded = CalendarEventStoreCodec.decode(raw) { repaired = true }
        // Retention here uses the decoded snapshot as its own reference.
        val snapshot = decoded.retainOriginalSourceConflicts(decoded).retainCalendarTombstones(decoded)
        // Validation failures propagate before anything is written.
        originals.validateSnapshot(snapshot)
        // Set before the possible repair write, so that write measures original retention against
        // this read.
        lastReadOriginalIds = snapshot.originalReferenceRecordIds()
        // Persist the cleaned-up snapshot if decoding repaired it or retention changed it.
        if (repaired || snapshot != decoded) write(snapshot, repaired)
        return snapshot
    }

    /**
     * Persists proposed after reconciling it with what storage holds now. The extra sets name the
     * scopes, calendars and conflicts that this write may legitimately replace, revive or drop;
     * everything else stored is retained.
     */
    private suspend fun write(
        proposed: CalendarEventStoreSnapshot,
        localOriginalChanges: Boolean = true,
        replacingOriginalSourceScopes: Set<String> = emptySet(),
        restoringCalendarSources: Set<String> = emptySet(),
        resolvedOriginalSourceConflicts: Set<CalendarOriginalSourceConflict> = emptySet(),
    ) {
        // Decodes the stored state independently of any earlier read, so retention compares
        // against the actual persisted data.
        val current = storage.read(STORAGE_KEY)?.let(
            CalendarEventStoreCodec::decodeForRetention
        ) ?: CalendarEventStoreSnapshot()
        // Every calendar being restored must be tombstoned in storage now, present in proposed and
        // no longer tombstoned there.
        require(
            restoringCalendarSources.all { calendarId ->
                current.calendarTombstones.any { it.id == calendarId } &&
                    proposed.calendars.any { it.id == calendarId } &&
                    proposed.calendarTombstones.none { it.id == calendarId }
            },
        )
        // Replaced original-source scopes must be authoritative in proposed, which must also
        // validate its scopes.
        if (replacingOriginalSourceScopes.isNotEmpty()) {
            require(
                proposed.authoritativeOriginalSourceScopes
                    .containsAll(replacingOriginalSourceScopes),
            )
            proposed.validateOriginalSourceScopes()
        }
        // Stored original sources, conflicts and tombstones are carried over unless explicitly
        // replaced, resolved or restored. Local writes also mark original-source edits, and stored
        // cloud format information is kept.
        val preserved = proposed
            .retainOriginalSources(current, replacingOriginalSourceScopes)
            .retainOriginalSourceConflicts(current, resolvedOriginalSourceConflicts)
            .retainCalendarTombstones(current, restoringCalendarSources)
            .let {
                if (localOriginalChanges) it.markOriginalSourceEdits(current) else it
            }
            .retainCloudFormats(current)
        // Duplicate record ids fail with IllegalStateException before anything is stored.
        check(preserved.records.mapTo(HashSet(), StoredCalendarEvent::recordId).size ==
            preserved.records.size)
        // The baseline is the last read or written set. Only when this instance has never read is
        // it decoded from storage.
        val previousOriginalIds = lastReadOriginalIds ?: storage.read(STORAGE_KEY)?.let {
            CalendarEventStoreCodec.decodeForRetention(it).originalReferenceRecordIds()
        }.orEmpty()
        preserved.requireOriginalRetention(previousOriginalIds)
        originals.validateSnapshot(preserved)
        // The only storage write in the class, so every path that persists goes through the checks
        // above.
        storage.write(STORAGE_KEY, CalendarEventStoreCodec.encode(preserved))
        // Updated after storing, so the next write measures retention against this state.
        lastReadOriginalIds = preserved.originalReferenceRecordIds()
        changes.value += 1
    }

    /**
     * Only CALDAV events with a non-blank uid get the uid-based identity.
     */
    private fun CalendarEvent.hasCalDavIdentity(): Boolean =
        origin == CalendarEventOrigin.CALDAV && uid.isNotBlank()

    // CalDAV events are keyed by uid and recurrence id, joined by a unit separator.
    private fun identity(event: CalendarEvent): String =
        if (event.hasCalDavIdentity()) {
            "${event.uid}\u001f${event.recurrenceId.orEmpty()}"
        } else {
            // All other events use calendarEventIdentity.
            calendarEventIdentity(event)
        }

    /**
     * Re-homes an event into the import target as a local event with a blank organizer. Applying
     * it to a stored event yields the same form as a freshly imported one, which the duplicate
     * test in importLocalEvents relies on.
     */
    private fun CalendarEvent.asImported(target: CalendarFileSource): CalendarEvent =
        copy(
            calendarId = target.id,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = target.name,
            organizer = "",
        )

    private fun Map<String, StoredCalendarEvent>.baseline(
        current: CalendarEventStoreSnapshot,
        id: String,
    ): Long = maxOf(
        get(id)?.remoteRevision ?: 0L,
        get(id)?.conflict?.revision ?: 0L,
        current.cloudRecordFormats[id]?.revision ?: 0L,
    )

    private fun StoredCalendarEvent.inSources(sourceIds: Set<String>): Boolean =
        sourceId in sourceIds

    private fun CalendarEvent.hasLocalRecurrenceId(): Boolean =
        origin == CalendarEventOrigin.MORGA_LOCAL && !recurrenceId.isNullOrBlank()

    private fun StoredCalendarEvent.eventOf(): CalendarEvent = event

    private fun CalendarEvent.isLocalCancellation(
        ownEmail: String,
        invitation: CalendarInvitationDetails,
    ): Boolean {
        if (origin != CalendarEventOrigin.MORGA_LOCAL) return false
        return calendarCancellationMatches(ownEmail, this, invitation)
    }


    // Reads the store under the lock, checks ownership, merges the imported events into the target calendar
    // and reports how many were added.
    override suspend fun importLocalEvents(
        events: List<CalendarEvent>,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
    ): CalendarImportResult = mutex.withLock {
        // The ownership check only applies when the import is cloud-eligible and a user id is
        // given.
        read().let { current ->
            if (cloudEligible && cloudUserId != null && current.cloudUserId.isNotEmpty() && current.cloudUserId != cloudUserId) {
                throw IllegalArgumentException("Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet.")
            }
            // The target must be an importable calendar file source in the current snapshot.
            val target = calendarFileSources(current).firstOrNull { it.id == targetSourceId && it.canImport }
                ?: throw IllegalArgumentException("Der Zielkalender für den Import ist nicht verfügbar.")
            val currentLogical = current.records.filter { it.sourceId == target.id && !it.deleted }.map(transform = { it.event })
            // Existing live events of the target keyed by uid and recurrence id, where a null
            // recurrence id is its own key.
            val existing = currentLogical.groupBy { it.uid to it.recurrenceId }.toMutableMap()
            var conflicts = 0
            val timestamp = currentMorgaEpochMillis()
            val added = events.withCalendarFileCancellations().mapNotNull { event ->
                val key = event.uid to event.recurrenceId
                val imported = event.asImported(target)
                val previousSet = existing[key]
                // A key that already exists is skipped. It counts as a conflict only when a stored
                // event equals the import after both are re-homed, and a differing event counts as
                // neither added nor conflict.
                if (previousSet != null) {
                    // Extras are ignored when comparing an import with what is already stored.
                    val comparable = imported
                    if (previousSet.any { it.asImported(target) == comparable }) {
                        conflicts++
                    }
                    null
                } else {
                    // Registering the key makes later events with the same key in this import skip
                    // too; identical repeats count as conflicts.
                    existing[key] = listOf(imported)
                    StoredCalendarEvent(
                        recordId = newCalendarRecordId(),
                        sourceId = target.id,
                        event = imported,
                        dirty = cloudEligible,
                        modifiedAtEpochMillis = timestamp,
                    )
                }
            }
            // The limit of 100,000 counts all records including tombstones, and it throws before
            // anything is written.
            if (current.records.size + added.size > 100_000) {
                throw IllegalArgumentException("Der Terminspeicher hat seine maximale Größe erreicht.")
            }
            if (added.isNotEmpty()) {
                // The caller's user id is adopted only for cloud-eligible imports; otherwise the
                // stored binding stays.
                val nextCloudUserId = cloudUserId?.takeIf { cloudEligible } ?: current.cloudUserId
                write(current.copy(records = current.records + added, cloudUserId = nextCloudUserId))
            }
            // Counts passed are added, skipped but not conflicting, and conflicts. Example: 10
            // events with 6 added and 2 identical to stored ones give (6, 2, 2).
            CalendarImportResult(added.size, events.size - added.size - conflicts, conflicts)
        }
    }

    // Replaces a calendar file imported from mail while holding the store's lock;
    // the snapshot is only written back when the import changed it.
    override suspend fun replaceMailCalendarFile(
        text: String,
        expectedUid: String,
        expected: List<StoredCalendarEvent>,
        targetSourceId: String,
        cloudEligible: Boolean,
        cloudUserId: String?,
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        // originals parses text, checks it against expectedUid and expected, and returns both the
        // new snapshot and the result.
        val result = originals.replaceMailCalendarFile(
            current,
            text,
            expectedUid,
            expected,
            targetSourceId,
            cloudEligible,
            cloudUserId,
        )
        if (result.snapshot != current) write(result.snapshot)
        result.result
    }

    /**
     * Wraps the reconciliation in the lock. Unlike the confirm methods, it does not bump the
     * refresh version.
     */
    override suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean
    ) = mutex.withLock {
        replaceSourceLocked(sourceId, sourceName, events, fromEpochMillis, toEpochMillis, cloudEligible)
    }

    /**
     * Replaces the stored family of a mail-imported calendar with the given events. The old family
     * must be clean: not dirty, without conflict and without original, or IllegalArgumentException
     * is thrown.
     */
    override suspend fun confirmMailCalendarImport(
        sourceId: String,
        sourceName: String,
        uid: String,
        events: List<CalendarEvent>
    ) = mutex.withLock {
        val current = read()
        require(uid.isNotBlank() && events.isNotEmpty() && events.all { calendarBaseUid(it) == uid })
        val old = current.mailImportFamily(sourceId, uid)
        require(old.all { !it.dirty && it.conflict == null && it.original == null })
        // The first event per uid and recurrence id wins. A matching old record passes its record
        // id on, so the record keeps its id across the replacement.
        val fresh = events.distinctBy { it.uid to it.recurrenceId }.map { event ->
            val previous = old.singleOrNull { it.event.uid == event.uid && it.event.recurrenceId == event.recurrenceId }
            StoredCalendarEvent(
                recordId = previous?.recordId ?: newCalendarRecordId(),
                sourceId = sourceId,
                event = event.copy(calendarId = sourceId, sourceName = sourceName),
                modifiedAtEpochMillis = currentMorgaEpochMillis()
            )
        }
        val oldIds = old.mapTo(HashSet()) { it.recordId }
        // localOriginalChanges is false, so write does not mark original-source edits for this
        // replacement.
        write(current.copy(records = current.records.filterNot { it.recordId in oldIds } + fresh), false)
        // Makes a refresh of this source that is already loading discard its result.
        externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
    }

    /**
     * CalDAV refreshes are never cloud-eligible.
     */
    override suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>?
    ) {
        refreshExternalSource(sourceId, sourceName, from, to, CalendarEventOrigin.CALDAV, false, load)
    }

    /**
     * Reloads one CalDAV occurrence. The main lock is held only briefly to fetch the per-source
     * lock, then released. The load runs under the per-source lock alone, and the main lock is
     * reacquired to read the version and to apply the result.
     */
    override suspend fun refreshCalDavOccurrence(
        expected: CalendarEvent,
        refreshAllowed: suspend () -> Boolean,
        load: suspend () -> CalendarEvent?,
    ): CalendarEvent? {
        require(expected.hasCalDavIdentity())
        val sourceId = expected.calendarId
        return mutex
            .withLock { externalRefreshLocks.getOrPut(sourceId) { Mutex() } }
            .withLock {
                // refreshAllowed is asked before and after the load; a false answer returns
                // expected and changes nothing.
                if (!refreshAllowed()) return expected

                // Version observed before loading, which is compared again after the load.
                val version = mutex.withLock { externalRefreshVersions[sourceId] }
                val refreshed = load()
                if (!refreshAllowed()) return expected
                // A loaded event must be a CalDAV event for the same stored occurrence, otherwise
                // IllegalArgumentException.
                require(refreshed == null || (refreshed.hasCalDavIdentity() && refreshed.sameStoredOccurrence(expected)))

                mutex.withLock {
                    val snapshot = read()
                    val current = snapshot.findOccurrence(expected)
                    // The source's refresh version changed while loading: keep what is stored.
                    if (externalRefreshVersions[sourceId] != version) return current
                    if (refreshed != null) {
                        // The reloaded occurrence is stored as not cloud-eligible and without
                        // replacing attachments.
                        return upsertLocked(snapshot, sourceId, expected.sourceName, refreshed, false, false)
                    }
                    // A cancelled occurrence is kept instead of being removed.
                    if (current?.cancellation != null) return current

                    // The filter matches only on sameStoredOccurrence with expected.
                    val records = snapshot.records.filterNot { it.event.sameStoredOccurrence(expected) }
                    // Nothing was removed, so nothing is written.
                    if (records.size == snapshot.records.size) return null
                    write(snapshot.copy(records = records))
                    return null
                }
            }
    }

    /**
     * Same refresh path as CalDAV, but with DEVICE_LOCAL origin and the caller's cloudEligible.
     */
    override suspend fun refreshDeviceSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?,
    ) {
        refreshExternalSource(
            sourceId = sourceId,
            sourceName = sourceName,
            from = from,
            to = to,
            origin = CalendarEventOrigin.DEVICE_LOCAL,
            cloudEligible = cloudEligible,
            load = load,
        )
    }

    // Serialises refreshes per source, reloads the events and replaces the stored
    // events only when the source version has not changed in the meantime.
    private suspend fun refreshExternalSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        origin: CalendarEventOrigin,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?,
    ) {
        val refreshLock = mutex.withLock {
            externalRefreshLocks.getOrPut(sourceId) { Mutex() }
        }
        refreshLock.withLock {
            // Remember the version before loading; a change meanwhile discards the loaded events.
            val version = mutex.withLock {
                externalRefreshVersions[sourceId]
            }
            // A null result aborts without changes. An empty list, by contrast, reconciles the
            // window to empty and removes or tombstones its records.
            val events = load() ?: return
            mutex.withLock {
                // Equal versions, including null for both, mean no confirm, delete or CalDAV
                // upsert happened during the load.
                if (externalRefreshVersions[sourceId] == version) {
                    replaceSourceLocked(
                        sourceId = sourceId,
                        sourceName = sourceName,
                        events = events.map { it.copy(origin = origin) },
                        windowStartEpochMillis = from,
                        windowEndEpochMillis = to,
                        cloudEligible = cloudEligible,
                    )
                }
            }
        }
    }

    /**
     * Merges one remote record; localOriginalChanges is false because the change comes from the
     * cloud.
     */
    internal suspend fun receiveCloud(id: String, remote: CollectionRemote): Unit = mutex.withLock {
        val current = read()
        val next = receiveCalendarCloudEvent(current, id, remote)
        if (next != current) write(next, false)
    }

    // Checks a page of cloud calendar records against the stored revision and ordering,
    // then writes the merged snapshot if it changed.
    internal suspend fun receiveCloudPage(
        records: List<CollectionPageRecord>,
        cursor: Long,
        expectedCursor: Long? = null,
        allowReplay: Boolean = false
    ) = mutex.withLock {
        val current = read()
        // With expectedCursor set, the stored cursor must still be the one the page was requested
        // from.
        require(expectedCursor == null || current.syncRevision == expectedCursor) {
            "Der Kalenderbestand wurde zwischenzeitlich synchronisiert."
        }
        require(cursor >= current.syncRevision) { "Die Kalenderrevision ist zurückgegangen." }
        // Revisions must rise strictly from the stored cursor, or from 0 when replay is allowed,
        // and stay at or below cursor. Example: cursor 5 and page cursor 9 accept [6, 8], but
        // reject [6, 6] and, without replay, [5].
        var previous = if (allowReplay) 0L else current.syncRevision
        records.forEach { record ->
            require(record.remote.revision > previous && record.remote.revision <= cursor) {
                "Ungültige Reihenfolge der Kalenderseite."
            }
            previous = record.remote.revision
        }
        // Merging the page is left to originalDocuments, which also reports the original-source
        // scopes it replaced.
        val next = originalDocuments.prepareCalendarCloudRecords(current, records, cursor)
        if (next.snapshot != current) {
            // Passes the replaced scopes and, as restored calendars, every tombstoned id that is
            // present again as a calendar.
            write(
                next.snapshot,
                false,
                next.replacedScopes,
                current.calendarTombstones.map { it.id }
                    .toSet()
                    .intersect(next.snapshot.calendars.map { it.id }.toSet())
            )
        }
    }

    /**
     * Applies one remote calendar definition and writes only when the snapshot changed.
     */
    internal suspend fun receiveCalendarDefinition(id: String, remote: CollectionRemote) = mutex.withLock {
        val snapshot = read()
        val updated = receiveCalendarCloudDefinition(snapshot, id, remote)
        if (updated != snapshot) write(updated, false)
    }

    /**
     * Records that a sent calendar definition was accepted at the given revision.
     */
    internal suspend fun acknowledgeCalendarDefinition(sent: CollectionRecord, revision: Long) = mutex.withLock {
        val snapshot = read()
        val updated = acknowledgeCalendarCloudSource(snapshot, sent, revision)
        if (updated != snapshot) write(updated, false)
    }

    /**
     * Records that a sent event record was accepted at the given revision.
     */
    internal suspend fun acknowledgeCloud(
        sent: CollectionRecord,
        revision: Long
    ) = mutex.withLock {
        val current = read()
        val updated = acknowledgeCalendarCloudEvent(current, sent, revision)
        if (updated != current) write(updated, false)
    }

    /**
     * Validates the whole batch before reading. Pairs of type and id must be unique, types known,
     * version above 0, minimumFormatVersion from 1 to 65535 and each new revision above the sent
     * one. An empty batch returns after validation without reading.
     */
    internal suspend fun acknowledgeCloudBatch(records: List<Pair<CollectionRecord, Long>>) {
        mutex.withLock {
            require(records.map { it.first.type to it.first.id }.distinct().size == records.size)
            require(records.all { (sent, revision) ->
                setOf("calendar.source", "calendar.event").contains(sent.type) && sent.version > 0L &&
                    sent.minimumFormatVersion in 1 until 65536 && revision > sent.revision
            })
            if (records.isEmpty()) return
            val current = read()
            var updated = current
            for ((sent, revision) in records) {
                // All acknowledgements are applied in order to one snapshot and persisted with a
                // single write.
                updated = when (sent.type) {
                    "calendar.source" -> acknowledgeCalendarCloudSource(updated, sent, revision)
                    "calendar.event" -> acknowledgeCalendarCloudEvent(updated, sent, revision)
                    else -> error("Unbekannter Kalenderdatensatz.")
                }
            }
            if (updated != current) write(updated, false)
        }
    }
    /**
     * Applies an invitation sent from another local calendar together with the participant's
     * answer, and returns the resulting event of sourceId.
     */
    override suspend fun receiveLocalInvitation(
        calendar: String,
        participant: String,
        answer: InvitationAnswer,
        sourceId: String,
    ): CalendarEvent = mutex.withLock {
        val current = read()
        // Derives the request's uid from the calendar text.
        val requestUid = calendarOriginalRequestUid(calendar)
        val sourceRecords = current.records.filter { record ->
            !record.deleted &&
                record.sourceId == sourceId &&
                calendarBaseUid(record.event) == requestUid
        }
        // Collects the non-empty time zone contexts of the related originals; at most one distinct
        // value is accepted.
        val sourceContexts = sourceRecords.mapNotNull { record ->
            record.original?.document?.interpretationTimeZone?.takeIf { it.isNotEmpty() }
        }.distinct()
        require(sourceContexts.size <= 1) {
            "Die Originalserie besitzt widersprüchliche Zeitzonenkontexte."
        }
        // Without any context an empty string is passed on.
        val sourceContext = sourceContexts.singleOrNull().orEmpty()
        // A single component key is read as a request; several keys are read as a full file, and
        // only the component without a recurrence id is taken.
        val invitationKeys = inspectGeneratedCalendarExport(calendar, sourceContext)
        val incoming = if (invitationKeys.size == 1) {
            readReceivedCalendarRequestInContext(calendar, sourceContext)
        } else {
            readCalendarFileInContext(calendar, sourceContext).single { it.recurrenceId.isNullOrBlank() }
        }
        // The key to match is the only key, or the one with an empty recurrence id.
        val exactKey = invitationKeys.singleOrNull() ?: invitationKeys.single { it.recurrenceId.isEmpty() }
        val source = calendarFileSources(current).firstOrNull { it.id == sourceId && it.canImport }
            ?: error("Der verknüpfte MOrga-Kalender ist noch nicht verfügbar.")
        val related = current.records.filter { record ->
            !record.deleted &&
                record.sourceId == sourceId &&
                calendarBaseUid(record.event) == calendarBaseUid(incoming)
        }
        // A request for the master of an original-bound series is handled entirely by originals,
        // and the master's event is returned.
        if (incoming.recurrenceId.isNullOrBlank()) {
            val master = related.singleOrNull { it.original != null && it.event.recurrenceId.isNullOrBlank() }
            if (master != null) {
                val updated = originals.receiveOriginalSeriesRequest(
                    current,
                    master,
                    calendar,
                    participant,
                    answer,
                    false,
                )
                if (updated != current) write(updated)
                return@withLock updated.records.single { it.recordId == master.recordId }.event
            }
        }
        // Every remaining path requires a single-component invitation.
        require(invitationKeys.size == 1) {
            "Für die vollständige Einladung fehlt eine eindeutig originalgebundene lokale Serie."
        }
        // Fails with IllegalStateException when any related record belongs to a different
        // organizer, compared ignoring case.
        check(related.all { it.event.organizer.equals(incoming.organizer, ignoreCase = true) }) {
            "Der Termin ist einem anderen Einladenden zugeordnet."
        }
        // The map + entry replaces only an exactly equal key; a key differing only in case remains
        // beside the new one.
        val localIncoming = incoming.copy(
            calendarId = sourceId,
            origin = CalendarEventOrigin.MORGA_LOCAL,
            sourceName = source.name,
            participationStatus = answer,
            attendeeStatuses = incoming.attendeeStatuses + (participant to answer),
        )
        // Finds records whose original component has the same uid and value type. Two empty
        // recurrence ids match, one empty one does not, and two non-empty ones are compared with
        // their time zones.
        val originalMatches = current.records.filter { record ->
            val key = record.original?.component
            record.sourceId == sourceId &&
                key != null &&
                key.uid == exactKey.uid &&
                key.valueType == exactKey.valueType &&
                when {
                    key.recurrenceId.isEmpty() && exactKey.recurrenceId.isEmpty() -> true
                    key.recurrenceId.isEmpty() || exactKey.recurrenceId.isEmpty() -> false
                    else -> calendarRecurrenceMatches(
                        record.event.recurrenceId.orEmpty(),
                        record.event.timeZoneId,
                        incoming.recurrenceId.orEmpty(),
                        incoming.timeZoneId,
                    )
                }
        }
        // Live matches are preferred; tombstoned matches are used only when no live one exists.
        val activeOriginalMatches = originalMatches.filterNot { it.deleted }
            .ifEmpty { originalMatches }
        require(activeOriginalMatches.size <= 1) {
            "Das ursprüngliche Terminvorkommen ist nicht eindeutig zugeordnet."
        }
        // Falls back to the upsert index when no original matches.
        val existing = activeOriginalMatches.singleOrNull()
            ?: current.records.getOrNull(calendarEventUpsertIndex(current.records, sourceId, localIncoming))
        // Without an existing record, the version check uses the single related master, and
        // several masters throw IllegalArgumentException.
        val existingVersion = existing?.event ?: related.filter { it.event.recurrenceId.isNullOrBlank() }.also {
            require(it.size <= 1) { "Die zugehörige Terminserie ist nicht eindeutig zugeordnet." }
        }.singleOrNull()?.event
        // An older sequence is rejected and an equal one accepted. Example: stored 3 and incoming
        // 2 fail, while stored 3 and incoming 3 pass.
        check(existingVersion == null || existingVersion.sequence <= incoming.sequence) {
            "Im Kalender liegt bereits eine neuere Version dieses Termins."
        }
        // An existing record with an original is rewritten by originals and returned by its record
        // id.
        if (existing?.original != null) {
            val updated = originals.receiveStoredOriginalRequest(
                current,
                existing,
                calendar,
                participant,
                answer,
                false,
            )
            if (updated != current) write(updated)
            return@withLock updated.records.single { it.recordId == existing.recordId }.event
        }
        // A new occurrence needs a local series master to attach to.
        if (!localIncoming.recurrenceId.isNullOrBlank() && existing == null) {
            require(related.any { it.event.isLocalSeriesMaster() }) {
                "Die zugehörige Terminserie wurde nicht gefunden."
            }
        }
        // A new occurrence of an original-bound series needs exactly one original master and no
        // existing record.
        if (!localIncoming.recurrenceId.isNullOrBlank()) {
            if (related.any { it.original != null }) {
                val masters = related.filter { it.original != null && it.event.isLocalSeriesMaster() }
                require(masters.size == 1 && existing == null) {
                    "Das ursprüngliche Serienvorkommen ist nicht eindeutig zugeordnet."
                }
                // The duplicate check also counts tombstoned records with an equivalent recurrence
                // id.
                val duplicate = current.records.any { record ->
                    record.sourceId == sourceId &&
                        calendarBaseUid(record.event) == exactKey.uid &&
                        !record.event.recurrenceId.isNullOrBlank() &&
                        calendarRecurrenceMatches(
                            record.event.recurrenceId.orEmpty(),
                            record.event.timeZoneId,
                            incoming.recurrenceId.orEmpty(),
                            incoming.timeZoneId,
                        )
                }
                require(!duplicate) { "Für dieses Serienvorkommen liegt bereits eine gespeicherte Fassung vor." }
                val updated = originals.receiveNewOriginalRequest(
                    current,
                    masters.single(),
                    calendar,
                    participant,
                    answer,
                    false,
                )
                write(updated)
                val knownIds = current.records.map { it.recordId }.toHashSet()
                // The newly created record is the only one whose id was not in the snapshot
                // before.
                return@withLock updated.records.single { it.recordId !in knownIds }.event
            }
        }
        // Every other invitation is stored as a plain local upsert, not cloud-eligible.
        upsertLocked(current, sourceId, source.name, localIncoming, false, false)
    }

    /**
     * A deleted record is sent with an empty payload. The format version is 1 without an original
     * and 2 with one.
     */
    override suspend fun applyRemote(record: StoredCalendarEvent) {
        receiveCloud(
            id = record.recordId,
            remote = CollectionRemote(
                revision = record.remoteRevision,
                payload = if (record.deleted) "" else CalendarEventStoreCodec.encodeRecord(record),
                deleted = record.deleted,
                formatVersion = if (record.original == null) 1 else 2,
            ),
        )
    }

    /**
     * Binds the local calendar store to the given cloud user, optionally adds the default
     * calendar and then synchronizes the calendar collections through [transport].
     */
    override suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>?,
        ensureDefaultCalendar: Boolean,
    ): CollectionSyncResult = cloudMutex.withLock {
        // A blank user id throws before anything is read.
        require(userId.isNotBlank())
        transport.commitLocally {
            mutex.withLock {
                val current = read()
                require(current.cloudUserId.isEmpty() || current.cloudUserId == userId) {
                    "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet. Es wurden keine Daten übertragen."
                }
                var updated = current
                // An uninitialised or unbound store resets the sync cursor to 0, so the next
                // synchronisation starts from the beginning.
                if (!current.coreInitialized || !current.calendarCatalogInitialized || current.cloudUserId.isEmpty()) {
                    updated = updated.copy(
                        syncRevision = 0L,
                        coreInitialized = true,
                        calendarCatalogInitialized = true,
                        cloudUserId = userId,
                    )
                }
                // The default calendar is added only when it exists neither as a calendar nor as a
                // tombstone, so a deleted default is not recreated.
                if (
                    ensureDefaultCalendar &&
                    current.calendars.none { calendar -> calendar.id == "00000000-0000-4000-8000-000000000000" } &&
                    current.calendarTombstones.none { tombstone -> tombstone.id == "00000000-0000-4000-8000-000000000000" }
                ) {
                    updated = updated.copy(
                        calendars = updated.calendars + MorgaCalendarDefinition(
                            id = "00000000-0000-4000-8000-000000000000",
                            name = "MOrga",
                        ),
                    )
                }
                if (updated != current) write(updated)
            }
        }
        // Runs holding cloudMutex but not mutex. The store adapter calls back into the internal
        // methods, and each of those takes mutex itself.
        CollectionSynchronizer(
            store = CalendarCollectionSyncStore(this, syncedDeviceSources),
            types = setOf("calendar.event", "calendar.source"),
        ).synchronize(transport)
    }

    /**
     * Resolves an original-source conflict only when the stored snapshot still equals expected and
     * contains the conflict, otherwise CalendarConflictChanged is thrown.
     */
    override suspend fun resolveOriginalSourceConflict(
        expected: CalendarEventStoreSnapshot,
        conflict: CalendarOriginalSourceConflict,
        useRemote: Boolean,
    ): Unit = mutex.withLock {
        val current = read()
        if (current != expected || !current.originalSourceConflicts.contains(conflict)) {
            throw CalendarConflictChanged()
        }
        val scopes = conflict.view().originalScopes
        val merged = current.resolveOriginalSourceCohort(conflict, useRemote, currentMorgaEpochMillis())
        // Keeping the local side re-binds the active original sources to the conflict's scopes.
        val resolved = if (useRemote) merged else originals.normalizeActiveOriginalSources(merged, scopes)
        // Tombstoned calendars that are present again in the resolved snapshot.
        val revivedCalendarIds = current.calendarTombstones
            .map { it.id }
            .filter { id -> resolved.calendars.any { it.id == id } }
            .toSet()
        // The scopes are replaced, revived calendars restored and the conflict marked as resolved,
        // so retention in write drops it.
        write(
            resolved,
            false,
            scopes,
            revivedCalendarIds,
            setOf(conflict),
        )
    }

    /**
     * Übernimmt einen entfernten Originalquellen-Konflikt unter der Sperre in den gespeicherten Stand, sofern
     * er nicht älter als ein vorhandener Konflikt derselben Quellenmenge ist und alle Revisionsprüfungen besteht.
     */
    internal suspend fun stageOriginalSourceConflict(view: CalendarOriginalRemoteView.Complete, revision: Long): Unit = mutex.withLock {
        val current = read()
        // The remote revision guard checks the view against the current snapshot before anything
        // is compared.
        val conflict = CalendarOriginalSourceConflict.from(view, revision)
        CalendarRemoteRevisionGuard(current).view(conflict.view())
        val existing = current.originalSourceConflicts.singleOrNull { it.sourceIds == conflict.sourceIds }
        /** Ein älterer Stand wird verworfen, ein gleicher Stand bleibt idempotent. */
        if (existing != null && conflict.remoteRevision < existing.remoteRevision) return
        // An equal revision must carry an identical conflict, and then nothing changes.
        if (existing != null && conflict.remoteRevision == existing.remoteRevision) {
            require(conflict == existing) {
                "Die entfernte Quellenrevision ist widersprüchlich."
            }
            return
        }
        // A conflict that differs only by a newer revision writes nothing, so the stored conflict
        // keeps its older revision.
        if (existing != null && conflict.copy(remoteRevision = existing.remoteRevision) == existing) return
        /** Überlappende gespeicherte Konflikte müssen vollständig in der neuen Quellenmenge liegen und dürfen nicht neuer sein. */
        require(current.originalSourceConflicts.filter { it.sourceIds.any(conflict.sourceIds::contains) }.all { candidate ->
            conflict.sourceIds.containsAll(candidate.sourceIds) && revision >= candidate.remoteRevision
        })
        // The conflict's revision may not lie below the stored sync cursor.
        require(revision >= current.syncRevision)
        // Tombstones are included so that deleted calendars also set a revision floor.
        val calendars = (current.calendars + current.calendarTombstones).associateBy { it.id }
        for ((id, sourceRevision) in view.sourceRevisions) {
            // Each source revision must reach the highest known revision for that source, and its
            // known minimum format version, 1 when unknown, must not exceed 2.
            require(sourceRevision >= maxOf(calendars[id]?.revision ?: 0L, current.cloudSourceFormats[id]?.revision ?: 0L) &&
                (current.cloudSourceFormats[id]?.minimumVersion ?: 1) <= 2)
        }
        val records = current.records.associateBy { it.recordId }
        record@ for (record in conflict.records) {
            val local = records[record.recordId]
            /**
             * Every conflicting record must be at least as new as the baseline and readable at
             * format version 2.
             */
            require(record.remoteRevision >= stageOriginalSourceConflictBaseline(records, current, record.recordId) && (current.cloudRecordFormats[record.recordId]?.minimumVersion ?: 1) <= 2)
            /** Ein unveränderter lokaler Stand derselben Revision muss im Original mit dem entfernten übereinstimmen. */
            if (local != null && !local.dirty && local.conflict == null && local.remoteRevision == record.remoteRevision && !local.deleted) {
                require(local.original == record.original && local.sourceId == record.sourceId &&
                    local.event.originalProjection() == record.event.originalProjection())
            }
        }
        // Deletions meet the same revision floor and format limit as records.
        conflict@ for (conflict in conflict.deletions) {
            require(conflict.revision >= stageOriginalSourceConflictBaseline(records, current, conflict.id) && (current.cloudRecordFormats[conflict.id]?.minimumVersion ?: 1) <= 2)
        }
        view.requireSourceMemberCoverage(current)
        // With version-2 sources the original-bearing records are validated as a cohort; otherwise
        // no record of the view may carry an original.
        val sources = view.sources.filter { it.formatVersion == 2 }
        if (sources.isNotEmpty()) originals.validateSourceCohort(sources, view.records.filter { it.original != null })
        else require(view.records.all { it.original == null })

        // The new conflict replaces any stored one with the same source set.
        val next = current.copy(originalSourceConflicts = current.originalSourceConflicts.filterNot {
            it.sourceIds == conflict.sourceIds
        } + conflict)
        write(next, false)
    }

    /** Adopts the authoritative original-source bindings for the given scopes. */
    internal suspend fun adoptOriginalSourceIndex(
        expected: CalendarEventStoreSnapshot,
        scopes: Set<String>,
        bindings: List<CalendarOriginalSource>,
    ) = mutex.withLock {
        // The snapshot must be unchanged since the caller computed the bindings.
        val current = read()
        if (current != expected) {
            throw CalendarConflictChanged()
        }
        val snapshot = current.withAuthoritativeOriginalSources(scopes, bindings)
        if (snapshot != current) {
            // The scopes are passed as replaced, so write drops the stored original sources for
            // them instead of retaining them.
            write(
                snapshot,
                replacingOriginalSourceScopes = scopes,
            )
        }
    }

    /**
     * Applies a remote calendar deletion if the snapshot is unchanged; that calendar's source
     * scope is replaced.
     */
    internal suspend fun queueCalendarSourceDeletion(expected: CalendarEventStoreSnapshot, remote: MorgaCalendarDefinition): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withCalendarSourceDeletion(remote)
        write(proposed, replacingOriginalSourceScopes = setOf(remote.sourceId))
    }

    /**
     * Revives a tombstoned empty calendar. single throws unless exactly one calendar with that id
     * results.
     */
    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withRestoredEmptyCalendar(id)
        val changedSourceId = proposed.calendars.single { it.id == id }.sourceId
        write(proposed, replacingOriginalSourceScopes = setOf(changedSourceId), restoringCalendarSources = setOf(id))
    }

    // Imports under the lock and only persists when the prepared snapshot differs from the stored one.
    override suspend fun importOriginalCalendarFile(
        text: String,
        cloudEligible: Boolean,
        targetSourceId: String,
        cloudUserId: String?,
        expectedUid: String,
    ): CalendarImportResult = mutex.withLock {
        val current = read()
        // originals prepares the snapshot and the result; write runs only when the snapshot
        // changed.
        val imported = originals.prepareOriginalImport(
            current,
            text,
            cloudEligible,
            targetSourceId,
            cloudUserId,
            expectedUid,
        )
        if (imported.snapshot != current) write(imported.snapshot)
        imported.result
    }

    override suspend fun resolveCloudConflict(
        record: StoredCalendarEvent,
        useRemote: Boolean,
    ): Unit = mutex.withLock {
        val current = read()
        // A missing record throws IllegalStateException.
        val local = current.records.firstOrNull { it.recordId == record.recordId }
            ?: error("Termin nicht mehr vorhanden.")
        // The stored conflict must still be the one the caller decided on.
        if (local.localVersion != record.localVersion ||
            local.conflict != record.conflict ||
            record.conflict == null
        ) {
            throw CalendarConflictChanged()
        }
        // The record must be listed in the conflict overview, otherwise IllegalArgumentException.
        val overview = current.calendarCloudConflictOverview()
        require(overview.events.any { it.recordId == local.recordId }) {
            "Bitte den zusammengehörigen Kalenderkonflikt vollständig entscheiden."
        }
        // Written with the default localOriginalChanges of true.
        write(originals.resolveStoredOriginalConflict(current, local, useRemote))
    }

    // Scoped hosted-DAV members: the private pull, the discard of moved local
    // events and the copy of a moved family.
    // Discards scoped local calendar data under the store's lock, but only while the
    // stored snapshot still equals the one the caller compared against.
    internal suspend fun discardScopedLocal(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        departures: List<CollectionDeparture>,
        expected: CalendarEventStoreSnapshot,
        discardedIds: Set<String>
    ) {
        mutex.withLock {
            val current = read()
            require(current == expected) {
                "Die lokalen Kalenderfassungen wurden inzwischen ge\u00e4ndert. Bitte erneut vergleichen."
            }
            // originals computes the discard plan; this method only persists it.
            val plan = originals.prepareScopedLocalDiscard(
                current,
                calendarId,
                userId,
                records,
                revision,
                departures,
                discardedIds
            )
            // Conflicts that were stored before and are missing from the plan are passed as
            // resolved, so retention does not restore them.
            write(
                plan.snapshot,
                false,
                plan.replacedScopes,
                current.calendarTombstones
                    .map { it.id }
                    .toSet()
                    .intersect(plan.snapshot.calendars.map { it.id }.toSet()),
                current.originalSourceConflicts.filterNot(
                    plan.snapshot.originalSourceConflicts::contains
                ).toSet()
            )
        }
    }

    // Applies a scoped calendar update from the cloud under the store's lock and
    // returns the relocations that were blocked.
    internal suspend fun receiveScopedCloud(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
        ownPublicationEcho: Boolean = false,
        departures: List<CollectionDeparture> = emptyList(),
        confirmations: List<Pair<CollectionRecord, Long>> = emptyList(),
    ): Set<String> = mutex.withLock {
        // Applies the scoped update, and the returned set lists the relocations that could not be
        // applied.
        val previous = read()
        val prepared = originals.prepareScopedCalendarRelocations(
            previous,
            calendarId,
            userId,
            records,
            revision,
            remoteChoices,
            ownPublicationEcho,
            departures,
            confirmations,
        )
        // Tombstoned calendars that reappear are restored, and conflicts that disappeared are
        // treated as resolved.
        if (prepared.snapshot != previous) {
            write(
                prepared.snapshot,
                false,
                prepared.replacedScopes,
                previous.calendarTombstones.map(MorgaCalendarDefinition::id).toSet()
                    .intersect(prepared.snapshot.calendars.map(MorgaCalendarDefinition::id).toSet()),
                previous.originalSourceConflicts.filterNot { conflict ->
                    conflict in prepared.snapshot.originalSourceConflicts
                }.toSet(),
            )
        }
        prepared.blockedRelocations
    }

    /**
     * Copies an original-bound family into sourceId under a new uid, after checking that the
     * snapshot still equals expected.
     */
    internal suspend fun copyScopedFamily(
        expected: CalendarEventStoreSnapshot,
        sourceId: String,
        raw: String,
        interpretationTimeZone: String,
        newUid: String = newCalendarRecordId()
    ): MorgaDavCopyResult = mutex.withLock {
        val current = read()
        require(current == expected) {
            "Die lokalen Kalenderfassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        val target = calendarCopyTarget(current, sourceId)
            ?: throw IllegalArgumentException("Der Zielkalender ist nicht mehr verfügbar.")
        // An empty time zone falls back to the default before normalising.
        val timeZone = normalizeCalendarOriginalTimeZone(
            interpretationTimeZone.ifEmpty { calendarOriginalDefaultTimeZone() }
        )
        val copied = copyCalendarOriginalFamily(raw, newUid, timeZone)
        // The copy is always cloud-eligible and bound to the store's current cloud user.
        val imported = originals.prepareOriginalImport(
            current, copied, true, sourceId, current.cloudUserId, newUid, timeZone
        )
        // The copy must land as new events only, without duplicates or conflicts.
        require(imported.result.imported > 0 && imported.result.duplicates == 0 && imported.result.conflicts == 0)
        // Written only after the require, so a failed copy leaves storage unchanged.
        write(imported.snapshot)
        MorgaDavCopyResult(target, imported.result.imported)
    }

}

// Calendar source changes run under the store's lock; each re-reads the current snapshot
// and refuses to write if it no longer matches the expected one.

private val defaultCalendarEventStoreInstance: CalendarEventStore by lazy {
    // Created on first access and then shared for the rest of the process, on top of the
    // platform's secure text storage.
    EncryptedCalendarEventStore(platformSecureTextStorage())
}

/**
 * Every caller gets the same store instance, so they share its locks and refresh counters.
 */
fun defaultCalendarEventStore(): CalendarEventStore = defaultCalendarEventStoreInstance

// The highest revision known for a record: its stored remote state, its pending conflict and the observed cloud format.
private fun stageOriginalSourceConflictBaseline(
    records: Map<String, StoredCalendarEvent>,
    current: CalendarEventStoreSnapshot,
    id: String,
): Long = maxOf(records[id]?.remoteRevision ?: 0L, records[id]?.conflict?.revision ?: 0L, current.cloudRecordFormats[id]?.revision ?: 0L)
