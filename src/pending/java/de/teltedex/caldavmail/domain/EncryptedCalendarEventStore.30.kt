package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

// Cloud-only members of EncryptedCalendarEventStore that nothing in src/main calls yet (hosted DAV
// copy, scoped team relocations, original-source conflict staging). They need CalendarScopedRelocations,
// MorgaHostedDavCopy and a write() with sourceIds/calendarIds/advancedAccounts parameters from another
// version; they go back into EncryptedCalendarEventStore.kt as those compile.
class EncryptedCalendarEventStore {
    /**
     * Übernimmt einen entfernten Originalquellen-Konflikt unter der Sperre in den gespeicherten Stand, sofern
     * er nicht älter als ein vorhandener Konflikt derselben Quellenmenge ist und alle Revisionsprüfungen besteht.
     */
    internal suspend fun stageOriginalSourceConflict(view: CalendarOriginalRemoteView.Complete, revision: Long): Unit = mutex.withLock {
        // Reading, checking and writing all happen under the one lock, so no other store call can
        // change the state between the checks and the write.
        val current = read()
        val conflict = CalendarOriginalSourceConflict.from(view, revision)
        CalendarRemoteRevisionGuard(current).view(conflict.view())
        val existing = current.originalSourceConflicts.singleOrNull { it.sourceIds == conflict.sourceIds }
        /** Ein älterer Stand wird verworfen, ein gleicher Stand bleibt idempotent. */
        if (existing != null && conflict.remoteRevision < existing.remoteRevision) return
        if (existing != null && conflict.remoteRevision == existing.remoteRevision) {
            require(conflict == existing) {
                "Die entfernte Quellenrevision ist widersprüchlich."
            }
            return
        }
        // A newer revision with otherwise identical content is dropped, so the stored conflict
        // keeps its older revision.
        if (existing != null && conflict.copy(remoteRevision = existing.remoteRevision) == existing) return
        /** Überlappende gespeicherte Konflikte müssen vollständig in der neuen Quellenmenge liegen und dürfen nicht neuer sein. */
        require(current.originalSourceConflicts.filter { it.sourceIds.any(conflict.sourceIds::contains) }.all { candidate ->
            conflict.sourceIds.containsAll(candidate.sourceIds) && revision >= candidate.remoteRevision
        })
        require(revision >= current.syncRevision)
        // Tombstones count too, so a deleted calendar still sets a floor for its source revision.
        // An unknown id gives a floor of 0.
        val calendars = (current.calendars + current.calendarTombstones).associateBy { it.id }
        for ((id, sourceRevision) in view.sourceRevisions) {
            // A stored minimum format version above 2 rejects the whole conflict.
            require(sourceRevision >= maxOf(calendars[id]?.revision ?: 0L, current.cloudSourceFormats[id]?.revision ?: 0L) &&
                (current.cloudSourceFormats[id]?.minimumVersion ?: 1) <= 2)
        }
        val records = current.records.associateBy { it.recordId }
        record@ for (record in conflict.records) {
            val local = records[record.recordId]
            require(record.remoteRevision >= stageOriginalSourceConflictBaseline(records, current, record.recordId) && (current.cloudRecordFormats[record.recordId]?.minimumVersion ?: 1) <= 2)
            /** Ein unveränderter lokaler Stand derselben Revision muss im Original mit dem entfernten übereinstimmen. */
            if (local != null && !local.dirty && local.conflict == null && local.remoteRevision == record.remoteRevision && !local.deleted) {
                require(local.original == record.original && local.sourceId == record.sourceId &&
                    originalProjection(local.event) == originalProjection(record.event))
            }
        }
        conflict@ for (conflict in conflict.deletions) {
            require(conflict.revision >= stageOriginalSourceConflictBaseline(records, current, conflict.id) && (current.cloudRecordFormats[conflict.id]?.minimumVersion ?: 1) <= 2)
        }
        requireSourceMemberCoverage(view, current)
        // Only format-2 sources are checked as a cohort. Without any, no record may carry an
        // original.
        val sources = view.sources.filter { it.formatVersion == 2 }
        if (sources.isNotEmpty()) validateSourceCohort(originals, sources, view.records.filter { it.original != null })
        else require(view.records.all { it.original == null })

        // Only a conflict with exactly the same source set is replaced. Stored conflicts over a
        // subset of the sources stay.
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
        val current = read()
        if (current != expected) {
            throw CalendarConflictChanged()
        }
        val snapshot = withAuthoritativeOriginalSources(current, scopes, bindings)
        // Skips the write when the bindings already match.
        if (snapshot != current) {
            write(
                snapshot,
                advancedAccounts = scopes,
            )
        }
    }

    internal suspend fun queueCalendarSourceDeletion(expected: CalendarEventStoreSnapshot, remote: MorgaCalendarDefinition): Unit = mutex.withLock {
        val current = read()
        // Another change may have landed since the caller took its snapshot; throwing here keeps a
        // decision based on stale data from being written.
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withCalendarSourceDeletion(remote)
        write(proposed, sourceIds = setOf(remote.sourceId))
    }

    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withRestoredEmptyCalendar(id)
        // single throws unless exactly one calendar in the proposed snapshot has this id.
        val changedSourceId = proposed.calendars.single { it.id == id }.sourceId
        write(proposed, sourceIds = setOf(changedSourceId), calendarIds = setOf(id))
    }

}
