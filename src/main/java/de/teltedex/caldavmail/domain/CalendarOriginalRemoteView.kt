/*
 * Builds a remote view of original-format calendar sources from a snapshot of known local state,
 * incoming event records and deleted sources. assembleCohort first checks every source and source
 * deletion against the snapshot's revisions and format versions, and returns RequiresReplay naming
 * stale sources before it reads any event. It then filters incoming events by a per-record
 * baseline revision, decodes the live ones and matches originals against the manifest bindings
 * from the source groups. It merges in pending conflict deletions and fills each manifest member
 * from received, pending, conflict or clean local rows. Any member it cannot fill yields
 * RequiresReplay by record id; otherwise the Complete result must pass requireSourceMemberCoverage
 * before it is returned.
 */
package de.teltedex.caldavmail.domain



/**
 * Outcome of assembling a cohort: either a fully resolved set of sources, records and deletions,
 * or the ids that must be replayed first.
 */
sealed interface CalendarOriginalRemoteView {
    data class Complete(
        val sources: List<CalendarOriginalSourcePayload>,
        val records: List<StoredCalendarEvent>,
        val deletions: List<CollectionPageRecord>,
        val deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
    ) : CalendarOriginalRemoteView {
        val sourceRevisions: Map<String, Long>
            get() = sources.associate { it.calendar.id to it.calendar.revision } +
                deletedSources.associate { it.id to it.revision }
        /**
         * Covers live and deleted sources alike, mapped through morgaCalendarSourceId.
         */
        val scopes: Set<String>
            get() = sourceRevisions.keys.map(::morgaCalendarSourceId).toSet()
        /**
         * Same mapping as scopes, but only sources and deletions written in format version 2.
         */
        val originalScopes: Set<String>
            get() = (
                sources.filter { it.formatVersion == 2 }.map { it.calendar.id } +
                    deletedSources.filter { it.formatVersion == 2 }.map { it.id }
                ).map(::morgaCalendarSourceId).toSet()
    }

    /**
     * assembleCohort fills only one of the two sets per return: stale source ids or missing record
     * ids.
     */
    data class RequiresReplay(
        val sourceIds: Set<String> = emptySet(),
        val recordIds: Set<String> = emptySet(),
    ) : CalendarOriginalRemoteView
}

/**
 * Returns the local record ids this view touches, checking scopes (all sources, not the format-2
 * originalScopes property) for records that carry an original.
 */
internal fun CalendarOriginalRemoteView.Complete.affectedLocalRecordIds(
    local: List<StoredCalendarEvent>,
): Set<String> {
    val originalScopes = scopes
    val deletedScopes = deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    val named = records.map { it.recordId }.toSet() + deletions.map { it.id }
    // filterNot over a conjunction of negations keeps a row if any one holds: it is named, it lies
    // in a deleted scope, or it has an original inside the covered scopes.
    return local.filterNot {
        it.recordId !in named &&
            it.sourceId !in deletedScopes &&
            (it.original == null || it.sourceId !in originalScopes)
    }.map { it.recordId }.toSet()
}

/**
 * Throws IllegalArgumentException unless every live member that has reached the remote is
 * accounted for, and no deletion lowers a known format version.
 */
fun CalendarOriginalRemoteView.Complete.requireSourceMemberCoverage(
    known: CalendarEventStoreSnapshot,
) {
    val removedScopes = deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    val coveredScopes = scopes
    val covered = records.map { it.recordId }.toSet() + deletions.map { it.id }
    val members = known.records + known.originalSourceConflicts.flatMap { it.records }
    // A row counts as live when not deleted, dirty, or in conflict with a non-deleted remote; a
    // row whose highest known revision is 0 was never uploaded and is exempt.
    require(
        members.none { row ->
            row.sourceId in coveredScopes &&
                (row.original != null || row.sourceId in removedScopes) &&
                (!row.deleted || row.dirty || row.conflict?.deleted == false) &&
                maxOf(row.remoteRevision, row.conflict?.revision ?: 0L, known.cloudRecordFormats[row.recordId]?.revision ?: 0L) > 0L &&
                row.recordId !in covered
        },
    ) { "Der Originalgruppe fehlen entfernte Terminlöschstände oder Kalenderwechsel." }
    // Per record id, the highest minimumCloudFormat over known and pending-conflict rows.
    val minimumFormats = members.groupBy { it.recordId }.mapValues { (_, rows) ->
        rows.maxOf { row -> row.minimumCloudFormat() }
    }
    val pendingDeletes = known.originalSourceConflicts.flatMap { it.deletions }.groupBy { it.id }
    // Example: a record known at minimum format 2 whose deletion arrives as format 1 fails, since
    // 1 < max(2, 1, 1).
    require(
        deletions.all { deletion ->
            deletion.remote.formatVersion >=
                maxOf(
                    minimumFormats[deletion.id] ?: 1,
                    known.cloudRecordFormats[deletion.id]?.minimumVersion ?: 1,
                    pendingDeletes[deletion.id]?.maxOf { it.formatVersion } ?: 1,
                )
        },
    ) { "Der Terminlöschbeleg darf das bekannte Originalformat nicht zurücksetzen." }
}

suspend fun CalendarOriginalSourceSync.assembleCohort(
    sources: List<CalendarOriginalSourcePayload>,
    incomingEvents: List<CollectionPageRecord>,
    known: CalendarEventStoreSnapshot,
    deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
): CalendarOriginalRemoteView = localDocuments.assembleCohort(sources, incomingEvents, known, deletedSources)

/**
 * Snapshot checks run before event checks because a stale source returns a replay request without
 * touching any event; require failures throw rather than ask for replay.
 */
suspend fun CalendarOriginalDocuments.assembleCohort(
    sources: List<CalendarOriginalSourcePayload>,
    incomingEvents: List<CollectionPageRecord>,
    known: CalendarEventStoreSnapshot,
    deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
): CalendarOriginalRemoteView {
    val sourceIds = sources.map { it.calendar.id } + deletedSources.map { it.id }
    // At least one live or deleted source, and no id may appear twice across both lists.
    require(sourceIds.isNotEmpty() && sourceIds.toSet().size == sourceIds.size)
    deletedSources.forEach { require(it.id.isNotBlank() && it.id.length <= 200 && '\r' !in it.id && '\n' !in it.id && it.revision > 0L) }
    val knownById = known.records.associateBy { it.recordId }
    val pendingRecords = known.originalSourceConflicts.flatMap { it.records }.associateBy { it.recordId }
    val pendingDeletions = known.originalSourceConflicts.flatMap { it.deletions }.associateBy { it.id }
    val pendingSources = known.originalSourceConflicts.flatMap { it.sources }.associateBy { it.id }
    val pendingDeletedSources = known.originalSourceConflicts.flatMap { it.deletedSources }.associateBy { it.id }
    // Duplicate record ids in the snapshot would collapse in knownById, so they are rejected here.
    require(knownById.size == known.records.size)
    // Highest revision of a record already known locally, in conflicts or in pending conflicts.
    fun baseline(id: String): Long = maxOf(
        knownById[id]?.remoteRevision ?: 0L,
        knownById[id]?.conflict?.revision ?: 0L,
        known.cloudRecordFormats[id]?.revision ?: 0L,
        pendingRecords[id]?.remoteRevision ?: 0L,
        pendingDeletions[id]?.revision ?: 0L,
    )
    // Tombstones take part so a deleted calendar's revision still raises the baseline.
    val knownCalendars = (known.calendars + known.calendarTombstones).associateBy { it.id }
    val staleSources = linkedSetOf<String>()
    val expected = linkedMapOf<String, Pair<String, CalendarOriginalLink>>()
    val scopes = sourceIds.map(::morgaCalendarSourceId).toSet()
    val deletedScopes = deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    val revisionGuard = CalendarRemoteRevisionGuard(known)
    // Each source passes the revision guard, must not fall below the known minimum source format
    // and must have a positive revision.
    sources.forEach { source ->
        source.encode()
        revisionGuard.source(source)
        val previousSourceFormat = known.cloudSourceFormats[source.calendar.id]?.minimumVersion ?: 1
        require(source.calendar.revision > 0L && previousSourceFormat <= source.formatVersion)
        val baseline = maxOf(
            knownCalendars[source.calendar.id]?.revision ?: 0L,
            known.cloudSourceFormats[source.calendar.id]?.revision ?: 0L,
            pendingSources[source.calendar.id]?.revision ?: 0L,
            pendingDeletedSources[source.calendar.id]?.revision ?: 0L,
        )
        require(pendingDeletedSources[source.calendar.id]?.revision != source.calendar.revision)
        // Example: baseline 7 from the tombstone and source revision 5 marks the source stale;
        // revision 7 passes.
        if (source.calendar.revision < baseline) staleSources += source.calendar.id
        // put returns the previous binding, so a record id listed by two groups or two sources
        // fails the require.
        source.groups.forEach { group ->
            group.members.forEach { member ->
                require(
                    expected.put(
                        member.recordId,
                        source.calendar.sourceId to
                            CalendarOriginalLink(group.reference.document, member.component),
                    ) == null,
                )
            }
        }
    }
    deletedSources.forEach {
        revisionGuard.sourceDeletion(it)
        require((known.cloudSourceFormats[it.id]?.minimumVersion ?: 1) <= it.formatVersion)
        require(pendingSources[it.id]?.revision != it.revision)
        val baseline = maxOf(
            knownCalendars[it.id]?.revision ?: 0L,
            known.cloudSourceFormats[it.id]?.revision ?: 0L,
            pendingSources[it.id]?.revision ?: 0L,
            pendingDeletedSources[it.id]?.revision ?: 0L,
        )
        if (it.revision < baseline) staleSources += it.id
    }
    // Stale sources stop processing before any event is examined.
    if (staleSources.isNotEmpty()) return CalendarOriginalRemoteView.RequiresReplay(sourceIds = staleSources)
    val incoming = linkedMapOf<String, CollectionPageRecord>()
    var previousInputRevision = 0L
    incomingEvents.forEach {
        // Incoming events must be strictly ascending by revision, e.g. 3, 4, 9; a repeat of 4
        // fails.
        require(it.type == "calendar.event" && it.remote.formatVersion in 1..2 && it.remote.revision > previousInputRevision)
        previousInputRevision = it.remote.revision
        revisionGuard.event(it.id, it.remote)
        val minimum = maxOf(
            known.cloudRecordFormats[it.id]?.minimumVersion ?: 1,
            knownById[it.id]?.minimumCloudFormat() ?: 1,
        )
        require(it.remote.formatVersion >= minimum)
        // A revision equal to the baseline is taken only for records already present locally or in
        // pending conflicts, as a re-delivery; lower revisions are dropped.
        if (it.remote.revision > baseline(it.id) || (
                it.remote.revision == baseline(it.id) &&
                    (knownById.containsKey(it.id) || pendingRecords.containsKey(it.id) || pendingDeletions.containsKey(it.id))
                )
        ) incoming[it.id] = it
    }
    val received = linkedMapOf<String, StoredCalendarEvent>()
    // Only live events are decoded; deleted ones are collected separately below.
    incoming.values.filterNot { it.remote.deleted }.forEach { record ->
        val event = CalendarEventStoreCodec.decodeRecord(record.remote.payload, record.remote.revision, false)
        // Format 2 and a present original must go together, and the event must belong to one of
        // the cohort scopes.
        require(event.recordId == record.id && event.sourceId in scopes && (event.original != null) == (record.remote.formatVersion == 2))
        require(event.event.calendarId == event.sourceId && event.event.origin == CalendarEventOrigin.MORGA_LOCAL)
        // Originals must match their manifest binding exactly; plain events must be absent from
        // the manifest and belong to a live source.
        if (event.original != null) {
            val binding = expected[record.id] ?: error("Ein empfangener Originaltermin fehlt im Quellenmanifest.")
            require(event.sourceId == binding.first && event.original == binding.second) { "Empfangener Termin und Quellenmanifest stimmen nicht überein." }
        } else {
            require(record.id !in expected && sources.any { it.calendar.sourceId == event.sourceId })
        }
        received[record.id] = event
    }
    val deletions = incoming.values.filter { it.remote.deleted }.associateBy { it.id }.toMutableMap()
    // A manifest member cannot also be deleted in the same cohort.
    require(deletions.keys.none { it in expected }) { "Das Quellenmanifest verweist auf einen entfernten Termin." }
    val sourceRecordIds = sourceIds.toSet()
    // Pending deletions are merged only when this cohort covers every source of that conflict, and
    // only if newer than any deletion already received.
    known.originalSourceConflicts.forEach { pending ->
        if (sourceRecordIds.containsAll(pending.sourceIds)) {
            pending.deletions.forEach { deletion ->
                if (deletion.id !in expected && deletion.id !in received &&
                    deletion.revision >= baseline(deletion.id) &&
                    deletion.revision > (deletions[deletion.id]?.remote?.revision ?: 0L)
                ) {
                    deletions[deletion.id] = CollectionPageRecord(
                        "calendar.event", deletion.id,
                        CollectionRemote(deletion.revision, "", true, deletion.formatVersion),
                    )
                }
            }
        }
    }
    val missing = linkedSetOf<String>()
    val records = mutableListOf<StoredCalendarEvent>()
    // Records gather plain received events, then plain pending rows still at or above baseline,
    // then resolved manifest members.
    records += received.values.filter { it.original == null }
    records += pendingRecords.values.filter {
        it.original == null &&
            it.recordId !in received &&
            it.recordId !in deletions &&
            it.remoteRevision >= baseline(it.recordId) &&
            sources.any { source -> source.calendar.sourceId == it.sourceId }
    }
    // Each manifest member resolves by priority: received event, pending record, non-deleted
    // format-2 conflict payload, then a clean synced local row; a mismatch with the binding counts
    // as missing.
    expected.forEach { (id, binding) ->
        val previousRecordFormat = maxOf(
            known.cloudRecordFormats[id]?.minimumVersion ?: 1,
            knownById[id]?.minimumCloudFormat() ?: 1,
        )
        require(previousRecordFormat <= 2)
        val old = knownById[id]
        val conflict = old?.conflict?.takeIf {
            !it.deleted && it.formatVersion == 2 && it.revision > 0L && it.revision >= baseline(id)
        }
        val pendingKept = pendingRecords[id]?.takeIf { it.remoteRevision >= baseline(id) }
        val effective = when {
            pendingKept != null -> pendingRecords.getValue(id)
            conflict != null -> {
                CalendarEventStoreCodec.decodeRecord(conflict.payload, conflict.revision, false).also { local ->
                    require(local.recordId == id)
                }
            }
            old != null && !old.dirty && !old.deleted && old.conflict == null &&
                old.remoteRevision > 0L && old.remoteRevision >= baseline(id) -> old
            else -> null
        }
        val record = received[id] ?: effective
        if (record != null && record.sourceId == binding.first && record.original == binding.second) records += record
        else missing += id
    }
    (known.records + pendingRecords.values).associateBy { it.recordId }.values.forEach { old ->
        val blockedByOriginal = old.original != null &&
            (!old.deleted || old.dirty || old.conflict?.deleted == false)
        // Pending rows replace known rows with the same id. Live originals, or live rows in
        // deleted scopes, that stay in scope but left the manifest need a deletion.
        if ((blockedByOriginal || (old.sourceId in deletedScopes && (!old.deleted || old.dirty || old.conflict?.deleted == false))) &&
            old.sourceId in scopes && old.recordId !in expected && records.none { it.recordId == old.recordId }
        ) {
            // Rows never uploaded, with no conflict and no cloud revision, need no remote
            // deletion.
            if (old.remoteRevision <= 0L && old.conflict == null &&
                (known.cloudRecordFormats[old.recordId]?.revision ?: 0L) <= 0L
            ) {
                return@forEach
            }
            // A missing deletion is taken from a pending deletion, then from a deleted conflict,
            // otherwise the record is requested for replay.
            if (old.recordId !in deletions) {
                require(
                    maxOf(
                        known.cloudRecordFormats[old.recordId]?.minimumVersion ?: 1,
                        old.minimumCloudFormat(),
                    ) <= 2,
                )
                val pending = pendingDeletions[old.recordId]
                    ?.takeIf { it.revision >= baseline(old.recordId) }
                val conflict = knownById[old.recordId]?.conflict
                    ?.takeIf {
                        it.deleted && it.formatVersion in 1..2 && it.revision > 0L && it.revision >= baseline(old.recordId)
                    }
                if (pending != null) deletions[old.recordId] = CollectionPageRecord(
                    "calendar.event",
                    old.recordId,
                    CollectionRemote(pending.revision, "", true, pending.formatVersion),
                )
                else if (conflict != null) deletions[old.recordId] = CollectionPageRecord(
                    "calendar.event",
                    old.recordId,
                    conflict,
                )
                else missing += old.recordId
            }
        }
    }
    if (missing.isNotEmpty()) return CalendarOriginalRemoteView.RequiresReplay(recordIds = missing)
    // validateSourceCohort runs only for format-2 sources; without any, no record may carry an
    // original.
    val originals = sources.filter { it.formatVersion == 2 }
    if (originals.isNotEmpty()) validateSourceCohort(originals, records.filter { it.original != null })
    else require(records.none { it.original != null })
    // Deletions are ordered by ascending revision, and the coverage check runs on the built view
    // before it is returned.
    return CalendarOriginalRemoteView.Complete(
        sources = sources,
        records = records,
        deletions = deletions.values.sortedBy { it.remote.revision },
        deletedSources = deletedSources,
    ).also { it.requireSourceMemberCoverage(known) }
}
