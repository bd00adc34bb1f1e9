/*
 * Reconciles a page of remote calendar source and event entries with a stored snapshot, sorting
 * records into those applied one at a time and those settled together in linked groups of sources.
 * The main function validates format versions and builds an undirected graph of source ids.
 * Sources are linked by events that span sources, by stored conflicts and by group references, and
 * the graph is widened until it stops growing, then split into connected cohorts. Records outside
 * the graph are applied first in page order; each cohort is then assembled into a remote view and
 * either kept as a conflict or adopted, reusing matching local objects.
 */
package de.teltedex.caldavmail.domain

/**
 * Returns the updated snapshot with its sync revision set to cursor, plus the original scopes of
 * each adopted cohort; throws CollectionStreamReplayRequired when a source or cohort cannot be
 * completed from this page and the stored conflicts.
 */
internal suspend fun CalendarOriginalDocuments.prepareOriginalStream(
    known: CalendarEventStoreSnapshot,
    entries: List<CollectionPageRecord>,
    cursor: Long,
): CalendarOriginalStreamPlan {
    // The guard is fed each source, deletion and event of the page in order, before the snapshot
    // is changed.
    val guard = CalendarRemoteRevisionGuard(known)
    val sources = linkedMapOf<String, CalendarOriginalSourcePayload>()
    val deletedSources = linkedMapOf<String, CalendarOriginalConflictDeletion>()
    val definitions = linkedMapOf<String, CollectionPageRecord>()
    val events = linkedMapOf<String, CollectionPageRecord>()
    // Last format version seen per (type, id): a later entry of the same identity may keep or
    // raise it but never lower it, so version 2 followed by 1 fails the require below.
    val seenFormats = linkedMapOf<Pair<String, String>, Int>()
    for (entry in entries) {
        // Only format versions 1 and 2 are accepted; any other value throws
        // IllegalArgumentException.
        require(entry.remote.formatVersion in 1..2)
        val identity = entry.type to entry.id
        require(entry.remote.formatVersion >= (seenFormats[identity] ?: 1)) {
            "Das Kalenderformat darf nicht zurückgesetzt werden."
        }
        seenFormats[identity] = entry.remote.formatVersion
        when (entry.type) {
            "calendar.source" -> {
                // Only format-2 sources are decoded here; format-1 sources stay in definitions and
                // are decoded later, and only if the graph reaches them.
                if (entry.remote.formatVersion == 2) {
                    if (entry.remote.deleted) {
                        CalendarOriginalConflictDeletion(entry.id, entry.remote.revision).also {
                            guard.sourceDeletion(it)
                            deletedSources[entry.id] = it
                            // A deletion and a payload for the same id replace each other, so the
                            // last entry in page order wins.
                            sources.remove(entry.id)
                        }
                    } else {
                        CalendarOriginalSourcePayload.decode(
                            entry.id,
                            entry.remote.payload,
                            entry.remote.revision,
                        ).also {
                            guard.source(it)
                            sources[entry.id] = it
                            deletedSources.remove(entry.id)
                        }
                    }
                }
                // Each source entry of either format is kept here, and a later duplicate
                // overwrites an earlier one.
                definitions[entry.id] = entry
            }
            "calendar.event" -> {
                // Events are checked by the guard whatever their format; the last entry per id is
                // kept.
                guard.event(entry.id, entry.remote)
                events[entry.id] = entry
            }
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }
    val localRecords = known.records.associateBy(StoredCalendarEvent::recordId)
    // Records held inside stored conflicts, so a record whose local copy was set aside still
    // contributes its source id.
    val pendingRecords = known.originalSourceConflicts.flatMap(CalendarOriginalSourceConflict::records)
        .associateBy(StoredCalendarEvent::recordId)
    // Each live event is decoded once; deleted events have no entry, so lookups for them fall back
    // to local or pending records.
    val currentRecords = events.values
        .filterNot { it.remote.deleted }
        .associate { entry ->
            val record = CalendarEventStoreCodec.decodeRecord(
                entry.remote.payload,
                entry.remote.revision,
                deleted = false,
            )
            // The decoded record id must equal the entry id, and the record carries an original
            // exactly when the entry is format 2.
            require(record.recordId == entry.id && (record.original != null) ==
                (entry.remote.formatVersion == 2))
            entry.id to record
        }
    // Turns a record's source scope back into a calendar source id; a null result stops the whole
    // call.
    fun sourceId(row: StoredCalendarEvent): String =
        requireNotNull(morgaCalendarRecordId(row.sourceId)) {
            "Ein Originaltermin benötigt eine MOrga-Kalenderquelle."
        }
    // Undirected adjacency of source ids: connect makes each id of a set a neighbour of every
    // other, so a set of three ids adds six directed links.
    val graph = linkedMapOf<String, MutableSet<String>>()
    fun node(sourceId: String) { graph.getOrPut(sourceId, ::linkedSetOf) }
    fun connect(sourceIds: Set<String>) {
        sourceIds.forEach { sourceId ->
            node(sourceId)
            graph.getValue(sourceId) += sourceIds - sourceId
        }
    }
    (sources.keys + deletedSources.keys).forEach(::node)
    // A format-2 event joins the sources of its remote, local and pending copies; if all copies
    // share one source, that source just becomes a node.
    events.values.forEach { entry ->
        if (entry.remote.formatVersion == 2) {
            val sourceIds = listOfNotNull(
                currentRecords[entry.id],
                localRecords[entry.id],
                pendingRecords[entry.id],
            ).map(::sourceId).toSet()
            connect(sourceIds)
        }
    }
    // A group member that points at a known local or pending record ties the group's calendar to
    // that record's source.
    sources.values.forEach { source ->
        source.groups.flatMap(CalendarOriginalSourceGroup::members).forEach { reference ->
            (localRecords[reference.recordId] ?: pendingRecords[reference.recordId])?.let {
                connect(setOf(source.calendar.id, sourceId(it)))
            }
        }
    }
    // Format-1 events found to link sources; they are later kept out of ordinary replay.
    val formatOneMoves = linkedSetOf<String>()
    var expanded: Boolean
    // Keep linking sources through pending conflicts and moved format-1 events until the graph stops growing.
    do {
        // Each neighbour set is copied so the comparison at the end detects new edges as well as
        // new nodes.
        val before = graph.mapValues { (_, targets) -> targets.toSet() }
        // A stored conflict touching any node brings in all of its sources, which keeps every old
        // conflict inside a single cohort.
        known.originalSourceConflicts.forEach { conflict ->
            if (conflict.sourceIds.any(graph::containsKey)) connect(conflict.sourceIds)
        }
        events.values
            .filter { it.remote.formatVersion == 1 }
            .forEach { entry ->
                val sourceIds = listOfNotNull(
                    currentRecords[entry.id],
                    localRecords[entry.id],
                    pendingRecords[entry.id],
                ).map(::sourceId).toSet()
                // A format-1 event is drawn in only if it touches the graph and either spans two
                // or more sources, uses a deleted source or has a pending copy; an event staying
                // in one live source without a pending copy is left to normal replay.
                if (sourceIds.any(graph::containsKey) &&
                    (sourceIds.size > 1 ||
                        sourceIds.any(deletedSources::containsKey) ||
                        pendingRecords.containsKey(entry.id))
                ) {
                    connect(sourceIds)
                    formatOneMoves += entry.id
                }
            }
        // Each pass can add nodes that let further conflicts or events qualify, so the loop
        // repeats until a pass changes nothing.
        expanded = before != graph
    } while (expanded)

    // Source payloads and deletions held in stored conflicts, used for sources this page does not
    // carry as format 2.
    val pendingSources = known.originalSourceConflicts
        .flatMap(CalendarOriginalSourceConflict::sources).associateBy { it.id }
    val pendingDeletions = known.originalSourceConflicts
        .flatMap(CalendarOriginalSourceConflict::deletedSources).associateBy { it.id }
    // Nodes reached only through links still need a payload or a deletion: a format-1 entry of
    // this page is tried first, then a stored conflict payload, then a stored deletion.
    graph.keys.filter { it !in sources && it !in deletedSources }.forEach { sourceId ->
        definitions[sourceId]
            ?.takeIf { it.remote.formatVersion == 1 }
            ?.let {
                // Format-1 entries become format-1 deletions, or format-1 payloads with no groups.
                if (it.remote.deleted) {
                    deletedSources[sourceId] = CalendarOriginalConflictDeletion(
                        sourceId,
                        it.remote.revision,
                        1,
                    )
                } else {
                    sources[sourceId] = CalendarOriginalSourcePayload(
                        MorgaCalendarDefinition.decode(
                            sourceId,
                            it.remote.payload,
                            it.remote.revision,
                        ),
                        emptyList(),
                        1,
                    )
                }
                // return@forEach only moves on to the next source id, acting as continue.
                return@forEach
            }
        pendingSources[sourceId]?.let {
            sources[sourceId] = CalendarOriginalSourcePayload.decodeConflict(
                sourceId,
                it.payload,
                it.revision,
            )
            return@forEach
        }
        pendingDeletions[sourceId]?.let {
            deletedSources[sourceId] = it
            return@forEach
        }
        // Without any of the three, the cohort cannot be built, so the stream has to be replayed.
        throw CollectionStreamReplayRequired()
    }
    // Split the source graph into its connected cohorts.
    val cohorts = buildList {
        // Breadth-first search from the first unvisited id; because the graph and sets keep
        // insertion order, cohorts come out in that order and each id lands in exactly one cohort.
        val pending = graph.keys.toMutableSet()
        while (pending.isNotEmpty()) {
            val cohort = linkedSetOf(pending.first())
            val queue = ArrayDeque(cohort)
            while (queue.isNotEmpty()) {
                graph.getValue(queue.removeFirst()).forEach { neighbor ->
                    if (cohort.add(neighbor)) queue += neighbor
                }
            }
            pending -= cohort
            add(cohort)
        }
    }
    // Source scopes of all graph nodes, compared below with the sourceId of records.
    val movedOriginalScopes = graph.keys.map(::morgaCalendarSourceId).toSet()
    // Events left to the cohorts: recorded format-1 moves, format-2 events with any copy in a
    // graph scope, and deleted events whose local record lives in a deleted source.
    val movedEventIds = events.values
        .filter { entry ->
            entry.id in formatOneMoves ||
                (entry.remote.formatVersion == 2 &&
                    (movedOriginalScopes.contains(
                        currentRecords[entry.id]?.sourceId,
                    ) ||
                        movedOriginalScopes.contains(
                            localRecords[entry.id]?.sourceId,
                        ) ||
                        movedOriginalScopes.contains(
                            pendingRecords[entry.id]?.sourceId,
                        ))) ||
                (entry.remote.deleted && localRecords[entry.id]?.sourceId in
                    deletedSources.keys.map(::morgaCalendarSourceId))
        }
        .map(CollectionPageRecord::id)
        .toSet()

    // Everything outside the cohorts is applied first, in page order, so cohort assembly works on
    // the snapshot after those changes.
    var next = known
    entries.forEach { entry ->
        if (entry.type == "calendar.event" &&
            entry.id !in movedEventIds
        ) {
            next = receiveCalendarCloudEvent(
                next,
                entry.id,
                entry.remote,
            )
        } else if (entry.type == "calendar.source" &&
            entry.id !in graph
        ) {
            // Only sources outside the graph take the plain definition path; graph sources are
            // applied by the cohort step.
            next = receiveCalendarCloudDefinition(
                next,
                entry.id,
                entry.remote,
            )
        }
    }
    val candidateScopes = linkedSetOf<String>()
    for (cohort in cohorts) {
        val cohortOriginalScopes = cohort.map(::morgaCalendarSourceId).toSet()
        // Moved events with any copy in this cohort's scopes, ordered by remote revision, lowest
        // first.
        val candidates = events.values
            .asSequence()
            .filter { entry ->
                entry.id in movedEventIds && cohortOriginalScopes.any { scope ->
                    currentRecords[entry.id]?.sourceId == scope ||
                        localRecords[entry.id]?.sourceId == scope ||
                        pendingRecords[entry.id]?.sourceId == scope
                }
            }
            .sortedBy { it.remote.revision }
            .toList()
        // Shadows the outer definitions map with this cohort's payloads; its deletions are passed
        // separately.
        val definitions = cohort.mapNotNull(sources::get)
        val deleted = cohort.mapNotNull(deletedSources::get)
        val observed = assembleCohort(
            definitions,
            candidates,
            next,
            deleted,
        )
        // A view that is not Complete means the cohort cannot be settled from this page.
        if (observed !is CalendarOriginalRemoteView.Complete) {
            throw CollectionStreamReplayRequired()
        }
        val conflict = CalendarOriginalSourceConflict.from(observed, cursor)
        val oldConflicts = next.originalSourceConflicts.filter { old ->
            old.sourceIds.any(cohort::contains)
        }
        // Each stored conflict touching the cohort must lie wholly inside it and must not be newer
        // than cursor.
        require(oldConflicts.all { old ->
            cohort.containsAll(old.sourceIds) && cursor >= old.remoteRevision
        })
        val affectedRecords = observed.affectedLocalRecordIds(next.records)
        // Local state counts as dirty when a cohort calendar or tombstone is dirty, or an affected
        // record is dirty or already in conflict; an untouched default calendar does not count.
        val localDirty = next.calendars.any {
            it.id in cohort && it.dirty && !next.isUntouchedAutomaticDefault(it)
        } || next.calendarTombstones.any { it.id in cohort && it.dirty } ||
            next.records.any { it.recordId in affectedRecords &&
                (it.dirty || it.conflict != null) }
        // Convergence is only checked for dirty state: the local edits already equal the remote
        // publication.
        val localConverged = localDirty && observed.matchesLocalPublication(next)
        next = next.copy(
            originalSourceConflicts = next.originalSourceConflicts - oldConflicts +
                conflict,
        )
        // Older conflicts or diverging local edits keep the cohort in conflict; otherwise the
        // remote cohort is adopted at once.
        if (oldConflicts.isNotEmpty() || (localDirty && !localConverged)) {
            next = next.retainOriginalSourceConflicts(known)
        } else {
            val before = next
            // After adopting remote data, local records are reused where possible: when converged,
            // an exact local match keeps its content with the remote revision and dirty cleared;
            // otherwise a clean local record with the same canonical remote form is kept as is;
            // singleOrNull makes zero or several matches fall back to the resolved record.
            next = next.resolveOriginalSourceCohort(
                conflict,
                useRemote = true,
                now = currentMorgaEpochMillis(),
            ).let { adopted ->
                adopted.copy(records = adopted.records.map { resolved ->
                    val exactLocal = before.records.singleOrNull {
                        localConverged && it.conflict == null &&
                            it.sourceId == resolved.sourceId &&
                            it.recordId == resolved.recordId &&
                            it.event == resolved.event &&
                            it.original == resolved.original &&
                            it.deleted == resolved.deleted
                    }
                    exactLocal?.copy(
                        remoteRevision = resolved.remoteRevision,
                        dirty = false,
                    ) ?: before.records.singleOrNull {
                        !it.dirty && it.conflict == null &&
                            it.canonicalRemoteRecord() ==
                            resolved.canonicalRemoteRecord()
                    } ?: resolved
                }).let { adopted ->
                adopted.copy(calendars = adopted.calendars.map { resolved ->
                    val exactLocal = before.calendars.singleOrNull {
                        // Calendars follow the same rule, matching on id and name, and in the
                        // clean case also on revision.
                        localConverged && it.id == resolved.id &&
                            it.name == resolved.name
                    }
                    exactLocal?.copy(
                        revision = resolved.revision,
                        dirty = false,
                    ) ?: before.calendars.singleOrNull {
                        !it.dirty && it.id == resolved.id &&
                            it.revision == resolved.revision &&
                            it.name == resolved.name
                    } ?: resolved
                }) }
                .let { adopted ->
                adopted.copy(
                    calendarTombstones = adopted.calendarTombstones.map { resolved ->
                        val exactLocal = before.calendarTombstones.singleOrNull {
                            // Tombstones only have the converged match, by id.
                            localConverged && it.id == resolved.id
                        }
                        exactLocal?.copy(
                            revision = resolved.revision,
                            dirty = false,
                        ) ?: resolved
                    },
                )
                }
            }
            // Only adopted cohorts report their scopes as candidates.
            candidateScopes += observed.originalScopes
        }
    }
    // The sync revision advances to cursor even when cohorts remain in conflict.
    return CalendarOriginalStreamPlan(
        next.copy(syncRevision = cursor),
        candidateScopes,
    )
}

/**
 * True when the local snapshot already holds exactly what the complete remote view publishes.
 */
private fun CalendarOriginalRemoteView.Complete.matchesLocalPublication(
    local: CalendarEventStoreSnapshot,
): Boolean {
    // Besides the per-record check, every remote record needs a live local record, each remote
    // calendar must encode the same as the single local calendar with its id, each deleted source
    // needs a local tombstone, and local original sources in the view's scopes must equal the set
    // built from the remote groups.
    val remoteRecords = records.associateBy(StoredCalendarEvent::recordId)
    val deletedIds = deletions.map(CollectionPageRecord::id).toSet()
    val affected = affectedLocalRecordIds(local.records)
    return local.records.filter { it.recordId in affected }.all { current ->
        current.conflict == null && if (current.deleted) {
            // A local deletion agrees when the remote has no live record and it is clean, deleted
            // remotely as well, or never uploaded (remote revision 0 or less).
            remoteRecords[current.recordId] == null &&
                (!current.dirty || current.recordId in deletedIds ||
                    current.remoteRevision <= 0L)
        } else {
            val remote = remoteRecords[current.recordId]
            // A live local record needs a remote record with the same source, event and original.
            remote != null && current.sourceId == remote.sourceId &&
                current.event == remote.event && current.original == remote.original
        }
    } &&
        remoteRecords.keys.none { identity ->
            local.records.none { it.recordId == identity && !it.deleted }
        } &&
        sources.all { remote ->
            local.calendars.singleOrNull { it.id == remote.calendar.id }?.encode() ==
                remote.calendar.encode()
        } &&
        deletedSources.all { deleted ->
            local.calendarTombstones.any { it.id == deleted.id }
        } &&
        local.originalSources
            .filter { it.sourceId in scopes }
            .toSet() == sources.flatMap { remote ->
                remote.groups.map { CalendarOriginalSource(
                    remote.calendar.sourceId,
                    it.reference.document,
                ) }
            }.toSet()
}

/**
 * A calendar counts as untouched only with the fixed default id and name, revision 0 and version
 * 1, and with no record, original source, tombstone, cloud format entry, authoritative scope or
 * conflict referring to it.
 */
internal fun CalendarEventStoreSnapshot.isUntouchedAutomaticDefault(
    calendar: MorgaCalendarDefinition,
): Boolean = calendar.id == "00000000-0000-4000-8000-000000000000" &&
    calendar.name == "MOrga" &&
    calendar.revision == 0L && calendar.version == 1L &&
    records.none { it.sourceId == calendar.sourceId } &&
    originalSources.none { it.sourceId == calendar.sourceId } &&
    calendarTombstones.none { it.id == calendar.id } &&
    calendar.id !in cloudSourceFormats &&
    calendar.sourceId !in authoritativeOriginalSourceScopes &&
    originalSourceConflicts.none { conflict -> calendar.id in conflict.sourceIds }
