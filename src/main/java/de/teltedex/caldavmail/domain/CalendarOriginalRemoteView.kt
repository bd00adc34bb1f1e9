package de.teltedex.caldavmail.domain

sealed interface CalendarOriginalRemoteView {
    data class Complete(
        val sources: List<CalendarOriginalSourcePayload>,
        val records: List<StoredCalendarEvent>,
        val deletions: List<CollectionPageRecord>,
        val deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
    ) : CalendarOriginalRemoteView {
        /**
         * Deleted sources are added after live ones, so on a shared id the deleted entry's
         * revision wins the map.
         */
        val sourceRevisions: Map<String, Long>
            get() = sources.associate { it.calendar.id to it.calendar.revision } +
                deletedSources.associate { it.id to it.revision }
        /**
         * Keys are mapped through morgaCalendarSourceId; distinct ids mapping alike collapse into
         * one scope.
         */
        val scopes: Set<String>
            get() = sourceRevisions.keys.map(::morgaCalendarSourceId).toSet()
        /**
         * Only sources and deletions with formatVersion 2 count here, live or deleted.
         */
        val originalScopes: Set<String>
            get() = (
                sources.filter { it.formatVersion == 2 }.map { it.calendar.id } +
                    deletedSources.filter { it.formatVersion == 2 }.map { it.id }
                ).map(::morgaCalendarSourceId).toSet()
    }

    /**
     * Empty sets by default.
     */
    data class RequiresReplay(
        val sourceIds: Set<String> = emptySet(),
        val recordIds: Set<String> = emptySet(),
    ) : CalendarOriginalRemoteView
}

internal fun CalendarOriginalRemoteView.Complete.affectedLocalRecordIds(
    local: List<StoredCalendarEvent>,
): Set<String> {
    val originalScopes = scopes
    val deletedScopes = deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    val named = records.map { it.recordId }.toSet() + deletions.map { it.id }
    // A local record is affected when the view names it, its source was deleted, or it holds an
    // original inside a scope of this view.
    return local.filterNot {
        it.recordId !in named &&
            it.sourceId !in deletedScopes &&
            (it.original == null || it.sourceId !in originalScopes)
    }.map { it.recordId }.toSet()
}

fun CalendarOriginalRemoteView.Complete.requireSourceMemberCoverage(
    known: CalendarEventStoreSnapshot,
) {
    val removedScopes = deletedSources.map { morgaCalendarSourceId(it.id) }.toSet()
    val coveredScopes = scopes
    val covered = records.map { it.recordId }.toSet() + deletions.map { it.id }
    val members = known.records + known.originalSourceConflicts.flatMap { it.records }
    // Every live or dirty member of a covered scope that has ever reached the remote side must be
    // named by a record or deletion of this view.
    require(
        members.none { row ->
            row.sourceId in coveredScopes &&
                (row.original != null || row.sourceId in removedScopes) &&
                (!row.deleted || row.dirty || row.conflict?.deleted == false) &&
                maxOf(row.remoteRevision, row.conflict?.revision ?: 0L, known.cloudRecordFormats[row.recordId]?.revision ?: 0L) > 0L &&
                row.recordId !in covered
        },
    ) { "Der Originalgruppe fehlen entfernte Terminlöschstände oder Kalenderwechsel." }
    val minimumFormats = members.groupBy { it.recordId }.mapValues { (_, rows) ->
        rows.maxOf { row -> row.minimumCloudFormat() }
    }
    val pendingDeletes = known.originalSourceConflicts.flatMap { it.deletions }.groupBy { it.id }
    // A deletion may not use a lower format than any known member, recorded cloud format or
    // pending deletion of the same id; the fallback for each is 1.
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
