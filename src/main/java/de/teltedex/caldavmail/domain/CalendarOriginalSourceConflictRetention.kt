/*
 * Merges the original-source conflicts of this snapshot with those carried over from `before`,
 * then records the schema versions those conflicts imply in the cloud format maps. Conflicts
 * listed in `resolved` are dropped from the carried set. Each incoming conflict replaces every
 * carried group it overlaps, unless one of those groups has a higher remote revision, in which
 * case the carried groups stay. The merged list and both format maps are validated before the
 * returned copy is built.
 */
package de.teltedex.caldavmail.domain

internal fun CalendarEventStoreSnapshot.retainOriginalSourceConflicts(
    before: CalendarEventStoreSnapshot,
    resolved: Set<CalendarOriginalSourceConflict> = emptySet(),
): CalendarEventStoreSnapshot {
    // Only conflicts that existed before can be resolved, and no incoming conflict may reuse a
    // source id from a resolved one.
    require(before.originalSourceConflicts.containsAll(resolved))
    require(
        originalSourceConflicts.none { conflict ->
            resolved.any { resolvedConflict ->
                conflict.sourceIds.any(resolvedConflict.sourceIds::contains)
            }
        },
    )
    if (originalSourceConflicts.isEmpty() && before.originalSourceConflicts.isEmpty()) return this
    val revisionGuard = CalendarRemoteRevisionGuard(before)
    // Keyed by the set of source ids, so one entry stands for one atomic conflict group.
    val carried = before.originalSourceConflicts
        .filterNot(resolved::contains)
        .associateBy { it.sourceIds }
        .toMutableMap()
    originalSourceConflicts.forEach { incoming ->
        revisionGuard.view(incoming.view())
        val overlaps = carried.values.filter { existing ->
            existing.sourceIds.any(incoming.sourceIds::contains)
        }
        // De-duplication must never replace only part of an atomic conflict group.
        require(overlaps.all { incoming.sourceIds.containsAll(it.sourceIds) }) {
            "Ein Quellenkonflikt darf nicht teilweise ersetzt werden."
        }
        // For example, if a carried conflict has revision 5 and the incoming one has revision 4,
        // the incoming conflict is ignored.
        val newer = overlaps.any { it.remoteRevision > incoming.remoteRevision }
        if (!newer) {
            overlaps.forEach { existing ->
                if (existing.remoteRevision == incoming.remoteRevision) {
                    // At equal revisions, the incoming conflict must contain everything the
                    // existing one holds, and identical id sets must mean identical conflicts.
                    require(
                        incoming.sources.containsAll(existing.sources) &&
                            incoming.records.containsAll(existing.records) &&
                            incoming.deletions.containsAll(existing.deletions) &&
                            incoming.deletedSources.containsAll(existing.deletedSources),
                    ) { "Die entfernte Quellenrevision ist widersprüchlich." }
                    require(existing.sourceIds != incoming.sourceIds || existing == incoming)
                }
            }
            // Removing every overlap first lets one incoming group that spans two carried groups
            // replace both.
            overlaps.forEach { carried.remove(it.sourceIds) }
            carried[incoming.sourceIds] = incoming
        }
    }
    val finalConflicts = carried.values.toList()
    validateOriginalSourceConflicts(finalConflicts)
    val sourceFormats = cloudSourceFormats.toMutableMap()
    val recordFormats = cloudRecordFormats.toMutableMap()
    finalConflicts.forEach { conflict ->
        conflict.sources.forEach { source ->
            val version = CalendarOriginalSourcePayload.decodeConflict(
                source.id,
                source.payload,
                source.revision,
            ).formatVersion
            sourceFormats.observeFormat(source.id, source.revision, version)
        }
        conflict.deletedSources.forEach { deleted ->
            sourceFormats.observeFormat(deleted.id, deleted.revision, deleted.formatVersion)
        }
        conflict.records.forEach { revision ->
            val version = if (revision.original == null) 1 else 2
            recordFormats.observeFormat(revision.recordId, revision.remoteRevision, version)
        }
        conflict.deletions.forEach { deleted ->
            recordFormats.observeFormat(deleted.id, deleted.revision, deleted.formatVersion)
        }
    }
    validateCalendarCloudFormats(sourceFormats)
    validateCalendarCloudFormats(recordFormats)
    return copy(
        cloudRecordFormats = recordFormats,
        cloudSourceFormats = sourceFormats,
        originalSourceConflicts = finalConflicts,
    )
}

private fun MutableMap<String, CalendarCloudRecordFormat>.observeFormat(
    id: String,
    revision: Long,
    version: Int,
) {
    val existing = this[id]
    // The version may never fall below the minimum already recorded.
    require(version >= (existing?.minimumVersion ?: 1))
    // Conflict-only entries must not lower or discard deliberately observed schema information.
    if (version <= 1 && existing == null) return
    // For example, no entry with version 2 and revision 7 gives (2, 7), and an existing (3, 10)
    // seen with version 3 and revision 4 stays (3, 10).
    this[id] = CalendarCloudRecordFormat(
        minimumVersion = maxOf(version, existing?.minimumVersion ?: 2),
        revision = maxOf(revision, existing?.revision ?: 0L),
    )
}
