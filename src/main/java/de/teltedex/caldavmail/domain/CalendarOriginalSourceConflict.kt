/*
 * Holds a stored snapshot of a remote calendar-source conflict and rebuilds the complete remote
 * view from it. `from` sorts sources, records, deletions and deleted sources by id. It normalizes
 * each record through a codec round trip, then calls `view()` so that an inconsistent snapshot
 * fails at creation. `view()` checks limits, unique ids, revision ranges and the record-to-group
 * bindings. `validateOriginalSourceConflicts` runs `view()` on each conflict and rejects ids
 * shared across conflicts.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalSourceConflict(
    val remoteRevision: Long,
    val sources: List<CalendarOriginalConflictSource>,
    val records: List<StoredCalendarEvent>,
    val deletions: List<CalendarOriginalConflictDeletion> = emptyList(),
    val deletedSources: List<CalendarOriginalConflictDeletion> = emptyList(),
) {
    /**
     * view() compares this set's size with both list sizes combined, so a repeated id fails.
     */
    internal val sourceIds: Set<String>
        get() = (sources.map { it.id } + deletedSources.map { it.id }).toSet()

    // Validates the stored conflict snapshot and rebuilds the complete remote view from it.
    internal fun view(): CalendarOriginalRemoteView.Complete {
        // Live plus deleted sources must total 1 to 100000, so a conflict with neither fails.
        require(remoteRevision > 0L && sources.size + deletedSources.size in 1..100_000 && records.size <= 100_000 &&
            deletions.size <= 100_000)
        require(sourceIds.size == sources.size + deletedSources.size)
        deletedSources.forEach {
            // formatVersion 1 until 3 accepts only 1 and 2.
            require(it.id.isNotBlank() && it.id.length <= 200 && !it.id.contains('\r') && !it.id.contains('\n') &&
                it.revision in 1..remoteRevision && it.formatVersion in 1 until 3)
        }
        val decodedSources = sources.map {
            // A source revision may not exceed the conflict's remoteRevision.
            require(it.revision in 1..remoteRevision)
            CalendarOriginalSourcePayload.decodeConflict(it.id, it.payload, it.revision)
        }
        // Every group member must map to exactly one record id.
        val expectedBindings = buildMap {
            decodedSources.forEach { source ->
                source.groups.forEach { group -> group.members.forEach { member ->
                    require(put(member.recordId, source.calendar.sourceId to CalendarOriginalLink(
                        group.reference.document, member.component)) == null)
                } }
            }
        }
        // Records carrying an original must be exactly the bound record ids, no more and no fewer.
        require(records.map { it.recordId }.toSet().size == records.size && records.filter { it.original != null }
            .map { it.recordId }.toSet() == expectedBindings.keys)
        records.forEach { record ->
            require(record.remoteRevision in 1..remoteRevision && !record.deleted && !record.dirty &&
                record.conflict == null && record.localVersion == 1L && record.modifiedAtEpochMillis == 0L)
            val binding = expectedBindings[record.recordId]
            require(record.event.calendarId == record.sourceId && record.event.origin == CalendarEventOrigin.MORGA_LOCAL)
            // An unbound record needs no original and a sourceId matching some decoded source.
            if (binding == null) require(record.original == null && decodedSources.any {
                it.calendar.sourceId == record.sourceId
            })
            else require(record.sourceId == binding.first && record.original == binding.second)
        }
        val deletedLinks = deletions.map { it.id }.toSet()
        // An id may not be both a deletion and a record.
        require(deletedLinks.size == deletions.size && deletedLinks.none { id -> records.any { it.recordId == id } })
        deletions.forEach { require(it.id.isNotBlank() && it.id.length <= 200 && it.revision in 1..remoteRevision &&
            it.formatVersion in 1 until 3) }
        return CalendarOriginalRemoteView.Complete(
            sources = decodedSources,
            records = records,
            deletions = deletions.map { CollectionPageRecord("calendar.event", it.id,
                CollectionRemote(it.revision, "", true, it.formatVersion)) },
            deletedSources = deletedSources,
        )
    }

    companion object {
        fun from(view: CalendarOriginalRemoteView.Complete, revision: Long): CalendarOriginalSourceConflict {
            val sources = view.sources.sortedBy { it.calendar.id }.map {
                CalendarOriginalConflictSource(it.calendar.id, it.calendar.revision, it.canonicalConflictPayload())
            }
            val records = view.records.sortedBy { it.recordId }.map {
                require(!it.deleted && it.conflict == null)
                // After the codec round trip and canonicalization, the input's remoteRevision is
                // copied back.
                CalendarEventStoreCodec.decodeRecord(CalendarEventStoreCodec.encodeRecord(it),
                    it.remoteRevision, false).canonicalRemoteRecord().copy(remoteRevision = it.remoteRevision)
            }
            val deletions = view.deletions.sortedBy { it.id }.map {
                require(it.type == "calendar.event" && it.remote.deleted && it.remote.formatVersion in
                    1 until 3)
                CalendarOriginalConflictDeletion(it.id, it.remote.revision, it.remote.formatVersion)
            }
            val deletedSources = view.deletedSources.sortedBy { it.id }
            return CalendarOriginalSourceConflict(revision, sources, records, deletions, deletedSources)
                .also { it.view() }
        }
    }
}

internal fun validateOriginalSourceConflicts(
    conflicts: List<CalendarOriginalSourceConflict>,
) {
    require(conflicts.size <= 100_000)
    val sourceIds = mutableSetOf<String>()
    val recordIds = mutableSetOf<String>()
    conflicts.forEach { conflict ->
        // Building the view validates the conflict's structure.
        conflict.view()
        // add returns false for an id already seen, so any shared source id fails; the message
        // says overlapping source conflicts must be taken over together.
        require(conflict.sourceIds.all(sourceIds::add)) {
            "Überlappende Quellenkonflikte müssen gemeinsam übernommen werden."
        }
        require(
            (conflict.records.map(StoredCalendarEvent::recordId) +
                conflict.deletions.map(CalendarOriginalConflictDeletion::id)).all(recordIds::add),
        )
    }
}
