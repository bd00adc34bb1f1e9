/*
 * Checks remote calendar sources and event records that arrive at a revision already known
 * locally. It fails with IllegalArgumentException through require when the incoming data
 * contradicts what the snapshot holds for that revision. The constructor indexes conflict copies,
 * deletions, clean local calendars and tombstones, and stored records by id once. view drives
 * source, sourceDeletion and event over a complete remote view, and event delegates field
 * comparisons to eventCompare. knownRevision reports the highest revision seen in these indexes.
 */
package de.teltedex.caldavmail.domain

import kotlin.comparisons.maxOf

internal class CalendarRemoteRevisionGuard(
    private val known: CalendarEventStoreSnapshot,
) {
    private val sources = known.originalSourceConflicts
        .flatMap { it.sources }
        .associateBy { it.id }
    private val deletedSources = known.originalSourceConflicts
        .flatMap { it.deletedSources }
        .associateBy { it.id }
    private val events = known.originalSourceConflicts
        .flatMap { it.records }
        .associateBy { it.recordId }
    private val deletedEvents = known.originalSourceConflicts
        .flatMap { it.deletions }
        .associateBy { it.id }
    /**
     * Dirty calendars and tombstones are excluded, so only unmodified local state must match
     * remote data.
     */
    private val localSources = known.calendars
        .filterNot { it.dirty }
        .associateBy { it.id }
    private val localSourceDeletions = known.calendarTombstones
        .filterNot { it.dirty }
        .associateBy { it.id }
    private val localEvents = known.records.associateBy { it.recordId }
    private val localSourceRevisions = (known.calendars + known.calendarTombstones)
        .associate { it.id to it.revision }

    /**
     * Returns 0 when no index knows the id. Any other type throws IllegalStateException through
     * error.
     */
    fun knownRevision(
        type: String,
        id: String,
    ): Long =
        when (type) {
            "calendar.source" ->
                maxOf(
                    localSourceRevisions[id] ?: 0L,
                    known.cloudSourceFormats[id]?.revision ?: 0L,
                    sources[id]?.revision ?: 0L,
                    deletedSources[id]?.revision ?: 0L,
                )
            "calendar.event" ->
                maxOf(
                    localEvents[id]?.remoteRevision ?: 0L,
                    localEvents[id]?.conflict?.revision ?: 0L,
                    known.cloudRecordFormats[id]?.revision ?: 0L,
                    events[id]?.remoteRevision ?: 0L,
                    deletedEvents[id]?.revision ?: 0L,
                )
            else -> error("Unbekannter Kalenderdatensatz.")
        }

    /**
     * The format check comes first. A revision recorded as deleted, either among conflicts or in
     * local tombstones, cannot reappear as a live source, and a conflict copy at the same revision
     * must carry the same canonical payload.
     */
    fun source(incoming: CalendarOriginalSourcePayload) {
        require(known.minimumCloudSourceFormat(incoming.calendar) <= incoming.formatVersion) {
            SOURCE_ERROR
        }
        val id = incoming.calendar.id
        val payload = incoming.canonicalConflictPayload()
        require(deletedSources[id]?.revision != incoming.calendar.revision) { SOURCE_ERROR }
        require(localSourceDeletions[id]?.revision != incoming.calendar.revision) { SOURCE_ERROR }
        require(sources[id]?.takeIf { it.revision == incoming.calendar.revision }?.payload in setOf(null, payload)) {
            SOURCE_ERROR
        }
        // When no clean local source has the same revision, no further comparison is possible and
        // the check passes.
        val local = localSources[id]?.takeIf { it.revision == incoming.calendar.revision }
            ?: return
        require(local.encode() == incoming.calendar.encode()) { SOURCE_ERROR }
        require(known.minimumCloudSourceFormat(local) == incoming.formatVersion) { SOURCE_ERROR }
        // Both sides reduce to a set of original documents and a map from record id to its
        // document and component link, and the two sides must be equal.
        val localSourceIds = known.originalSources
            .filter { it.sourceId == local.sourceId }
            .map { it.document }
            .toSet()
        val localRecordIds = known.records
            .filter { !it.deleted && it.sourceId == local.sourceId && it.original != null }
            .associate { it.recordId to it.original!! }
        val remoteSourceIds = incoming.groups
            .map { it.reference.document }
            .toSet()
        val remoteRecordIds = incoming.groups
            .flatMap { group ->
                group.members.map {
                    it.recordId to CalendarOriginalLink(group.reference.document, it.component)
                }
            }.toMap()
        require(localSourceIds == remoteSourceIds && localRecordIds == remoteRecordIds) { SOURCE_ERROR }
    }

    fun sourceDeletion(incoming: CalendarOriginalConflictDeletion) {
        // The format minimum is computed for a placeholder definition carrying the deleted id. The
        // deletion may not reuse the revision of a mirrored source or a clean local live source.
        require(
            known.minimumCloudSourceFormat(
                MorgaCalendarDefinition(incoming.id, "MOrga"),
            ) <= incoming.formatVersion,
        ) { SOURCE_ERROR }
        val alreadyMirroredSource = sources[incoming.id]
        require(alreadyMirroredSource == null || alreadyMirroredSource.revision != incoming.revision) {
            SOURCE_ERROR
        }
        require(
            localSources[incoming.id]?.revision != incoming.revision,
        ) { SOURCE_ERROR }
    }

    fun event(
        id: String,
        incoming: CollectionRemote,
    ) {
        // A known deletion at this revision requires the incoming entry to be a deletion with the
        // same format version. Without such a deletion the check passes.
        require(
            deletedEvents[id]?.takeIf { it.revision == incoming.revision }
                ?.let {
                    incoming.deleted && incoming.formatVersion == it.formatVersion
                } != false,
        ) { EVENT_ERROR }
        events[id]?.let { eventCompare(incoming, id, it) }
        // Clean local records are compared directly. A stored conflict at the same revision must
        // agree on deletion state and format, and a live conflict is decoded and compared as well.
        localEvents[id]?.let { local ->
            if (!local.dirty && local.conflict == null) {
                eventCompare(incoming, id, local)
            }
            local.conflict
                ?.takeIf { it.revision == incoming.revision }
                ?.let { previous ->
                    require(
                        previous.deleted == incoming.deleted &&
                            previous.formatVersion == incoming.formatVersion,
                    ) { EVENT_ERROR }
                    if (!previous.deleted) {
                        eventCompare(
                            incoming,
                            id,
                            CalendarEventStoreCodec.decodeRecord(
                                previous.payload,
                                previous.revision,
                                false,
                            ),
                        )
                    }
                }
        }
    }

    fun view(incoming: CalendarOriginalRemoteView.Complete) {
        incoming.sources.forEach(::source)
        incoming.deletedSources.forEach(::sourceDeletion)
        incoming.records.forEach { record ->
            event(
                record.recordId,
                CollectionRemote(
                    revision = record.remoteRevision,
                    payload = CalendarEventStoreCodec.encodeRecord(record),
                    deleted = false,
                    formatVersion = if (record.original == null) 1 else 2,
                ),
            )
        }
        incoming.deletions.forEach { event(it.id, it.remote) }
    }

    private fun eventCompare(
        incoming: CollectionRemote,
        id: String,
        previous: StoredCalendarEvent,
    ) {
        // Only equal, nonzero revisions are compared. Example: previous revision 5 and incoming
        // live revision 5 requires matching ids, source, event and original. Incoming revision 6,
        // or revision 0 on both sides, skips the check.
        if (
            previous.remoteRevision == incoming.revision &&
            previous.remoteRevision != 0L
        ) {
            require(previous.deleted == incoming.deleted) {
                EVENT_ERROR
            }
            if (incoming.deleted) return
            val item =
                CalendarEventStoreCodec.decodeRecord(
                    incoming.payload,
                    incoming.revision,
                    false,
                )
            require(
                item.recordId == id &&
                    previous.recordId == id &&
                    previous.sourceId == item.sourceId &&
                    previous.event == item.event &&
                    previous.original == item.original,
            ) { EVENT_ERROR }
        }
    }

    private companion object {
        const val SOURCE_ERROR =
            "Die bekannte entfernte Kalenderrevision enthält widersprüchliche Daten."
        const val EVENT_ERROR =
            "Die bekannte entfernte Terminrevision enthält widersprüchliche Daten."
    }
}
