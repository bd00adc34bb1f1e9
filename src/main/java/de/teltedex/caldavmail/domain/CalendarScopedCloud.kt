/*
 * Merges a page of cloud collection records into a calendar event store snapshot and returns a
 * plan holding the new snapshot and the scopes it replaced. prepareCalendarCloudRecords is the
 * base merge: if any record is format 2 it hands the whole page to prepareOriginalStream,
 * otherwise it applies records one by one. prepareScopedCalendarCloud checks that the page is the
 * complete record set of one calendar for one user. When ownPublicationEcho is set it may first
 * apply the caller's reviewed remoteChoices as acknowledgements. It then feeds a revision guard,
 * decides whether format-2 records take part, merges, and finally resolves only those conflicts
 * whose every side matches a reviewed choice.
 */
package de.teltedex.caldavmail.domain

internal suspend fun CalendarOriginalDocuments.prepareCalendarCloudRecords(
    current: CalendarEventStoreSnapshot,
    records: List<CollectionPageRecord>,
    revision: Long
): CalendarOriginalStreamPlan {
    // A single format-2 record sends every record, format-1 ones included, down the
    // original-stream path.
    if (records.any { it.remote.formatVersion == 2 }) {
        return prepareOriginalStream(current, records, revision)
    }
    // Records are applied in list order, and each receive call works on the snapshot returned by
    // the one before.
    var updated = current
    for (record in records) {
        updated = when (record.type) {
            "calendar.event" -> receiveCalendarCloudEvent(updated, record.id, record.remote)
            "calendar.source" -> receiveCalendarCloudDefinition(updated, record.id, record.remote)
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }
    // This path never reports replaced scopes and stamps the page revision as the new sync
    // revision.
    return CalendarOriginalStreamPlan(updated.copy(syncRevision = revision), emptySet())
}

internal suspend fun CalendarOriginalDocuments.prepareScopedCalendarCloud(
    current: CalendarEventStoreSnapshot,
    calendarId: String,
    userId: String,
    records: List<CollectionPageRecord>,
    revision: Long,
    remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
    ownPublicationEcho: Boolean = false,
    forceOriginalCohort: Boolean = false
): CalendarOriginalStreamPlan {
    // A user id differing from the stored cloud user is rejected unless no user is stored yet.
    require(userId.isNotBlank() && (current.cloudUserId.isBlank() || current.cloudUserId == userId))
    require(calendarId.isNotBlank() && revision >= current.syncRevision)
    val sourceId = morgaCalendarSourceId(calendarId)
    // Caps the page at 100000 records and rejects a repeated (type, id) pair, since later maps are
    // keyed by that pair.
    require(records.size <= 100_000 &&
        records.map { it.type to it.id }.distinct().size == records.size)
    require(records.count {
        it.type == "calendar.source" && it.id == calendarId } == 1) {
        "Der vollständige private Kalenderbestand benötigt seine Quellenfassung."
    }
    val existing = current.records.associateBy(StoredCalendarEvent::recordId)
    for (record in records) {
        // Each remote revision must lie between 1 and the page revision.
        require(record.remote.revision in 1L..revision &&
            record.remote.formatVersion in 1..2)
        when (record.type) {
            "calendar.source" -> require(record.id == calendarId)
            "calendar.event" -> {
                // An incoming event may only overwrite a stored one that belongs to this
                // calendar's source and is of local origin.
                existing[record.id]?.let {
                    require(it.sourceId == sourceId && it.event.origin ==
                        CalendarEventOrigin.MORGA_LOCAL)
                }
                // Deleted records carry no payload to check, so only live ones are decoded.
                if (!record.remote.deleted) {
                    val decoded = CalendarEventStoreCodec.decodeRecord(
                        record.remote.payload, record.remote.revision, deleted = false)
                    require(decoded.recordId == record.id &&
                        decoded.sourceId == sourceId &&
                        decoded.event.calendarId == sourceId &&
                        decoded.event.origin == CalendarEventOrigin.MORGA_LOCAL)
                    // A decoded original must be present exactly when the record is format 2.
                    require((decoded.original != null) ==
                        (record.remote.formatVersion == 2))
                }
            }
            else -> error("Unbekannter Kalenderdatensatz.")
        }
    }
    // Each choice maps (type, id) to (local version, remote revision), as the reviewed helper
    // below compares them.
    require(remoteChoices.all { (identity, versions) ->
        identity.first in setOf("calendar.source", "calendar.event") &&
            versions.first > 0L && versions.second > 0L
    })
    // The acknowledgement pass runs only for an own publication echo where at least one choice's
    // local version differs from the version the snapshot now holds.
    val reviewedKnown = if (
        ownPublicationEcho &&
        remoteChoices.any { (identity, versions) ->
            val localVersion = if (identity.first == "calendar.source") {
                (current.calendars + current.calendarTombstones)
                    .singleOrNull { it.id == identity.second }?.version
            } else {
                // With no local event, a choice for version 1 counts as matching when the incoming
                // record is a deletion; e.g. choice (1, 5) with an incoming deleted record yields
                // local version 1 and no difference.
                existing[identity.second]?.localVersion ?: if (versions.first == 1L) {
                    records.singleOrNull {
                        it.type == identity.first && it.id == identity.second
                    }?.takeIf { it.remote.deleted }?.let { 1L }
                } else {
                    null
                }
            }
            localVersion != versions.first
        }
    ) {
        val byIdentity = records.associateBy { it.type to it.id }
        var next = current
        for ((identity, versions) in remoteChoices) {
            // Every chosen identity must be present in the page.
            val remove = byIdentity[identity] ?: error(
                "Die bestätigte Kalenderfassung fehlt.")
            // The acknowledgement frame has an empty payload and takes its version from the choice
            // and its format from the incoming record.
            val syncFrame = CollectionRecord(
                identity.first, identity.second, "",
                version = versions.first,
                minimumFormatVersion = remove.remote.formatVersion)
            next = when (identity.first) {
                "calendar.source" -> acknowledgeCalendarCloudSource(
                    next, syncFrame, versions.second, true)
                else -> {
                    // An event missing locally but live remotely is first added from the remote
                    // payload as a dirty deletion one version ahead, e.g. choice (3, 7) gives
                    // local version 4, so the acknowledgement has a record to act on.
                    if (next.records.none { it.recordId == identity.second } &&
                        !remove.remote.deleted
                    ) {
                        // Keeps the version increment from overflowing.
                        require(versions.first < Long.MAX_VALUE)
                        val local = CalendarEventStoreCodec.decodeRecord(
                            remove.remote.payload, versions.second, deleted = false)
                        next = next.copy(records = next.records + local.copy(
                            dirty = true, deleted = true,
                            localVersion = versions.first + 1L))
                    }
                    acknowledgeCalendarCloudEvent(
                        next, syncFrame, versions.second, true)
                }
            }
        }
        next
    } else {
        current
    }
    // The guard starts from the acknowledged snapshot, so known revisions reflect those
    // acknowledgements.
    val guard = CalendarRemoteRevisionGuard(reviewedKnown)
    val originalSources = records
        .filter {
            it.type == "calendar.source" && it.remote.formatVersion == 2 &&
                !it.remote.deleted
        }
        .map { CalendarOriginalSourcePayload.decode(
            it.id, it.remote.payload, it.remote.revision) }
    val originalEvents = records
        .filter {
            it.type == "calendar.event" && it.remote.formatVersion == 2 &&
                !it.remote.deleted
        }
        .map { CalendarEventStoreCodec.decodeRecord(
            it.remote.payload, it.remote.revision, deleted = false) }
    // Format-2 events need at least one format-2 source in the page.
    require(originalEvents.isEmpty() || originalSources.isNotEmpty())
    if (originalSources.isNotEmpty()) {
        validateSourceCohort(
            originalSources, originalEvents)
    }
    // A deleted format-2 source cannot come with live format-2 events.
    require(records.none {
        it.type == "calendar.source" && it.remote.formatVersion == 2 &&
            it.remote.deleted
    } || originalEvents.isEmpty())
    for (source in originalSources) guard.source(source)
    for (record in records) {
        when (record.type) {
            "calendar.event" -> guard.event(record.id, record.remote)
            else -> {
                if (record.remote.formatVersion == 2 && record.remote.deleted) {
                    guard.sourceDeletion(CalendarOriginalConflictDeletion(
                        record.id, record.remote.revision))
                }
            }
        }
    }
    // Format-2 records are only merged when forced or when a revision differs from the known one.
    val changedOriginal = forceOriginalCohort || records.any {
        // E.g. a known revision of 4 and an incoming revision of 4 leave the record unchanged.
        it.remote.formatVersion == 2 &&
            it.remote.revision != guard.knownRevision(it.type, it.id)
    }
    // Without a change, format-2 records are dropped, so the merge takes its one-by-one path.
    val importRecords = if (changedOriginal) records
    else records.filter { it.remote.formatVersion != 2 }
    val merged = prepareCalendarCloudRecords(
        reviewedKnown, importRecords, revision)
    var next = merged.snapshot
    val replaced = merged.replacedScopes.toMutableSet()
    val incoming = records.associateBy { it.type to it.id }
    // True only if a choice exists for the identity, its local version equals the given version,
    // and the page holds the chosen remote revision.
    fun reviewed(type: String, id: String, version: Long): Boolean {
        val choice = remoteChoices[type to id] ?: return false
        return choice.first == version &&
            incoming[type to id]?.remote?.revision == choice.second
    }

    // Only conflicts whose source set is exactly this calendar are considered.
    next.originalSourceConflicts
        .filter { it.sourceIds == setOf(calendarId) }
        .forEach { conflict ->
            val view = conflict.view()
            val recordIds = view.affectedLocalRecordIds(current.records)
            // Dirtiness is read from the snapshot as it was before the merge.
            val dirtyRecords = current.records.filter {
                it.recordId in recordIds && (it.dirty || it.conflict != null)
            }
            val dirtySources = current.calendars + current.calendarTombstones
            // Every dirty event must be reviewed at its local version with a conflict revision no
            // newer than the incoming one, and a dirty copy of this calendar's source must be
            // reviewed too.
            val accepted = dirtyRecords.all {
                reviewed("calendar.event", it.recordId, it.localVersion) &&
                    (it.conflict?.revision ?: 0L) <= (
                        incoming["calendar.event" to it.recordId]?.remote?.revision ?: 0L)
            } && dirtySources.filter { it.id == calendarId && it.dirty }.all {
                reviewed("calendar.source", it.id, it.version)
            }
            // Any source revision, remote record revision or deletion in the view that differs
            // from the page leaves the conflict unresolved.
            if (!accepted ||
                view.sourceRevisions.any { (source, revision) ->
                    val local = (current.calendars + current.calendarTombstones)
                        .singleOrNull { it.id == source }
                    local == null || !reviewed("calendar.source", source, local.version) ||
                        incoming["calendar.source" to source]?.remote?.revision != revision
                } ||
                view.records.any {
                    incoming["calendar.event" to it.recordId]?.remote?.revision !=
                        it.remoteRevision
                } ||
                view.deletions.any {
                    incoming["calendar.event" to it.id]?.remote
                        ?.let { value -> value.deleted && value.revision == it.remote.revision } != true
                }
            ) return@forEach
            // The current epoch milliseconds serve as the copy id.
            val copyId = currentMorgaEpochMillis()
            next = next.resolveOriginalSourceCohort(conflict, true, copyId)
            // Scopes replaced by the resolution are reported to the caller.
            replaced += view.originalScopes
        }
    for (record in records.filter {
        it.type == "calendar.event" && it.remote.formatVersion == 1 }) {
        // Only events that existed locally before the merge are candidates.
        val before = existing[record.id] ?: continue
        val local = next.records.singleOrNull { it.recordId == record.id }
        // The remote side wins only when the prior local version was reviewed, the stored conflict
        // equals the incoming remote exactly, and no open original conflict still covers the
        // record.
        if (local != null && reviewed(record.type, record.id, before.localVersion) &&
            local.conflict == record.remote &&
            next.originalSourceConflicts.none {
                record.id in it.view().affectedLocalRecordIds(next.records) }) {
            next = resolveCalendarConflict(next, local, useRemote = true)
        }
    }
    // The sync revision stays at the prior snapshot's value, unlike the base merge, and the cloud
    // user is recorded.
    return CalendarOriginalStreamPlan(
        next.copy(syncRevision = current.syncRevision, cloudUserId = userId),
        replaced)
}
