/*
 * Settles a conflict over original calendar sources by keeping either the remote or the local
 * state of every calendar source and appointment the conflict covers. It first rejects the
 * decision unless the conflict is in the snapshot, every incoming source and appointment revision
 * is at least the newest one known locally, format minimums allow version 2, and every touched
 * local row falls inside the conflict's scopes. It then rebuilds the appointment rows, splits the
 * calendar definitions into active and tombstone rows, and records the observed cloud formats. It
 * replaces original sources for format-2 sources and checks tombstones. Each step builds a new
 * snapshot from copies, held in `next`.
 */
package de.teltedex.caldavmail.domain

/**
 * Resolves an original source conflict by keeping either the remote or the local side of the whole
 * cohort, advancing local version counters and timestamps of the touched rows.
 */
fun CalendarEventStoreSnapshot.resolveOriginalSourceCohort(
    conflict: CalendarOriginalSourceConflict,
    useRemote: Boolean,
    now: Long
): CalendarEventStoreSnapshot {
    val snapshot = this
    require(conflict in snapshot.originalSourceConflicts)
    // Version 5 becomes 6; a version of 0 or Long.MAX_VALUE fails the check, so the counter cannot
    // overflow.
    fun nextVersion(version: Long): Long { require(version in 1 until Long.MAX_VALUE); return version + 1L }
    // Takes the highest revision known for the row, from its own remote revision, its pending
    // conflict and the cloud record format; a null row gives 0. For example, 3, 5 and 4 give 5.
    fun baselineRevision(row: StoredCalendarEvent?): Long =
        maxOf(row?.remoteRevision ?: 0L, row?.conflict?.revision ?: 0L, row?.let { snapshot.cloudRecordFormats[it.recordId]?.revision } ?: 0L)
    val view = conflict.view()
    CalendarRemoteRevisionGuard(snapshot).view(view)
    val scopes = view.scopes
    val affectedRecords = view.affectedLocalRecordIds(snapshot.records)
    view.requireSourceMemberCoverage(snapshot)
    val remoteRecords = view.records.associateBy { it.recordId }
    val remoteDeletedRecords = conflict.deletions.associate { it.id to it.revision }
    val localRecords = snapshot.records.associateBy { it.recordId }
    // Duplicate record IDs would collapse in the map, so a size mismatch rejects them.
    require(localRecords.size == snapshot.records.size)
    val sourceFormatVersions = (view.sources.associate { it.calendar.id to it.formatVersion } +
        view.deletedSources.associate { it.id to it.formatVersion })
    view.sourceRevisions.forEach { (id, value) ->
        val local = (snapshot.calendars + snapshot.calendarTombstones).singleOrNull { it.id == id }
        // Elvis binds tighter than `<=`, so a missing format minimum counts as 1; the incoming
        // revision must also reach both the active or tombstone revision and the cloud source
        // revision.
        require(snapshot.cloudSourceFormats[id]?.minimumVersion ?: 1 <= sourceFormatVersions.getValue(id).toInt() && value.toLong() >= maxOf(local?.revision ?: 0L, snapshot.cloudSourceFormats[id]?.revision ?: 0L)) { "Die entfernte Kalenderquelle ist nicht mehr aktuell." }
    }
    (remoteRecords.keys + remoteDeletedRecords.keys).forEach { id ->
        val local = localRecords[id]
        // An incoming or deleted appointment whose local row sits in a source outside the scopes
        // is rejected.
        require(local == null || local.sourceId in scopes) { "Die Konfliktentscheidung muss auch die bisherige Kalenderquelle umfassen." }
        val incoming = remoteRecords[id]
        val revision = incoming?.remoteRevision ?: remoteDeletedRecords.getValue(id)
        val format = snapshot.cloudRecordFormats[id]
        // The incoming revision must not fall below the local baseline or the cloud format
        // revision; for example, a baseline of 7 rejects revision 6.
        require(revision >= maxOf(baselineRevision(local), format?.revision ?: 0L) && (format?.minimumVersion ?: 1) <= 2) { "Die entfernte Terminfassung ist nicht mehr aktuell." }
    }
    // Every affected local row with a newer remote baseline must have its remote state in the decision.
    snapshot.records.filter { it.recordId in affectedRecords }.forEach { local ->
        val id = local.recordId
        require(local.minimumCloudFormat() <= 2)
        require(baselineRevision(local) <= local.remoteRevision || id in remoteRecords || id in remoteDeletedRecords) { "Ein neuerer entfernter Terminkonflikt fehlt in der Quellenentscheidung." }
        // A live local row that has ever seen a remote revision must also be answered by an
        // incoming row or a deletion.
        require(local.deleted || baselineRevision(local) <= 0L || id in remoteRecords || id in remoteDeletedRecords) { "Der entfernte Löschstand eines bisherigen Termins fehlt." }
    }
    val resolvedRecords = snapshot.records.mapNotNull { local ->
        if (local.recordId !in affectedRecords) return@mapNotNull local
        val incoming = remoteRecords[local.recordId]
        val remoteRevision = incoming?.remoteRevision ?: remoteDeletedRecords[local.recordId] ?: local.remoteRevision
        // Remote choice with an incoming row takes that row under the next local version. Remote
        // choice without one marks the local row deleted and clean. Local choice keeps the row and
        // marks it dirty unless it is deleted and has no incoming counterpart.
        if (useRemote && incoming != null) incoming.copy(modifiedAtEpochMillis = now, localVersion = nextVersion(local.localVersion)) else local.copy(
            remoteRevision = remoteRevision,
            dirty = if (useRemote) false else local.deleted.not() || incoming != null || local.dirty,
            deleted = if (useRemote) true else local.deleted,
            modifiedAtEpochMillis = now,
            localVersion = nextVersion(local.localVersion), conflict = null
        )
    } + view.records.filter { it.recordId !in localRecords }.map {
        // Remote-only rows become active and clean under the remote choice, but deleted and dirty
        // under the local choice.
        it.copy(dirty = if (useRemote) false else true, deleted = if (useRemote) false else true, modifiedAtEpochMillis = now)
    }
    var next = snapshot.copy(records = resolvedRecords, originalSourceConflicts = snapshot.originalSourceConflicts - conflict)
    val activeRows = mutableListOf<MorgaCalendarDefinition>()
    val tombstoneRows = mutableListOf<MorgaCalendarDefinition>()
    view.sources.forEach { sourceState ->
        val id = sourceState.calendar.id
        val active = snapshot.calendars.singleOrNull { it.id == id }
        val tombstone = snapshot.calendarTombstones.singleOrNull { it.id == id }
        val previous = active ?: tombstone
        // Continues from the active or tombstone version, or starts at 1.
        val version = previous?.version?.let(::nextVersion) ?: 1L
        if (useRemote) {
            activeRows += sourceState.calendar.copy(version = version, dirty = false)
        } else if (active != null) {
            activeRows += active.copy(revision = sourceState.calendar.revision, version = version, dirty = true)
        } else {
            // Without an active definition, the local choice turns the source into a tombstone.
            // That is only allowed while no live resolved appointment or original source still
            // uses its source ID.
            require(resolvedRecords.none { !it.deleted && it.sourceId == sourceState.calendar.sourceId } && snapshot.originalSources.none { it.sourceId == sourceState.calendar.sourceId }) { "Die lokale Quelle benötigt vor der Entscheidung eine eindeutige Kalenderdefinition." }
            tombstoneRows += (tombstone ?: sourceState.calendar).copy(revision = sourceState.calendar.revision, version = version, dirty = true)
        }
        next = next.observeCloudSourceFormat(id, sourceState.formatVersion, sourceState.calendar.revision)
    }
    view.deletedSources.forEach { deletedSourceState ->
        val active = snapshot.calendars.singleOrNull { it.id == deletedSourceState.id }
        val tombstone = snapshot.calendarTombstones.singleOrNull { it.id == deletedSourceState.id }
        val previous = active ?: tombstone
        val version = previous?.version?.let(::nextVersion) ?: 1L
        if (!useRemote && active != null) {
            activeRows += active.copy(revision = deletedSourceState.revision, version = version, dirty = true)
        } else {
            // A remotely deleted source stays active only under the local choice; otherwise it
            // becomes a clean tombstone, built new if none existed.
            tombstoneRows += (active ?: tombstone ?: MorgaCalendarDefinition(deletedSourceState.id, "MOrga")).copy(revision = deletedSourceState.revision, version = version, dirty = false)
        }
        next = next.observeCloudSourceFormat(deletedSourceState.id, deletedSourceState.formatVersion, deletedSourceState.revision)
    }
    // Only sources in format version 2 get authoritative original sources.
    val selectedSources = sourceFormatVersions.filterValues { it.toInt() == 2 }.keys
    val selectedSourceIds = selectedSources.map(::morgaCalendarSourceId).toSet()
    // The remote choice derives originals from the remote groups; the local choice keeps the
    // retained originals inside the scopes.
    val retainedOriginals = (if (useRemote) view.sources.flatMap { source -> source.groups.map { group -> CalendarOriginalSource(source.calendar.sourceId, group.reference.document) } } else snapshot.retainOriginalSources(snapshot).originalSources.filter { it.sourceId in scopes }).filter { it.sourceId in selectedSourceIds }
    next = next.copy(
        calendars = snapshot.calendars.filterNot { it.id in conflict.sourceIds } + activeRows,
        calendarTombstones = snapshot.calendarTombstones.filterNot { it.id in conflict.sourceIds } + tombstoneRows
    )
    if (selectedSourceIds.isNotEmpty()) next = next.withAuthoritativeOriginalSources(selectedSourceIds, retainedOriginals)
    // A row that carries an original counts as format 2, otherwise as format 1.
    view.records.forEach { row -> next = next.observeCloudFormat(row.recordId, if (row.original == null) 1 else 2, row.remoteRevision) }
    conflict.deletions.forEach { row -> next = next.observeCloudFormat(row.id, row.formatVersion, row.revision) }
    next.validateCalendarTombstones()
    return next
}
