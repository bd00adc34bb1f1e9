package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {

    private val mutex = Mutex()
    private val externalRefreshVersions: MutableMap<String, Long> = HashMap()

    /**
     * Reads and rewrites the whole snapshot, so calls must be serialized under mutex as upsert
     * does.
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
        val now = currentMorgaEpochMillis()
        // With duplicate identities in one batch, associateBy keeps the last event.
        val incomingByIdentity = events.associateBy { identity(it) }
        // Only this source's records that overlap the window, or whose CalDAV identity comes back
        // in this batch, are open to replacement. Overlap is half-open: an event ending exactly at
        // windowStart stays preserved.
        val (stored, preserved) = snapshot.records.partition { stored ->
            stored.sourceId == sourceId && (
                stored.event.endEpochMillis > windowStartEpochMillis &&
                    stored.event.startEpochMillis < windowEndEpochMillis ||
                    stored.event.hasCalDavIdentity() && incomingByIdentity.containsKey(identity(stored.event))
                )
        }
        val existingByIdentity = stored.associateBy { identity(it.event) }
        val records = preserved.toMutableList()
        // Record ids already claimed by an exact identity match, so events without a CalDAV
        // identity cannot take them over.
        val reservedIncomingRecordIds = incomingByIdentity.mapNotNull { (identity, _) ->
            existingByIdentity[identity]?.recordId
        }.toHashSet()
        val replacementIncomingRecordIds = linkedSetOf<String>()
        incomingByIdentity.forEach { (identity, incoming) ->
            // Events without a CalDAV identity may take over a still unmatched, unreserved record.
            val existing = existingByIdentity[identity]
                ?: if (incoming.hasCalDavIdentity()) {
                    null
                } else {
                    existingByIdentity.values
                        .filterNot { it.recordId in replacementIncomingRecordIds || it.recordId in reservedIncomingRecordIds }
                        .let { candidates ->
                            candidates.getOrNull(calendarEventUpsertIndex(candidates, sourceId, incoming))
                        }
                }
            existing?.let { replacementIncomingRecordIds += it.recordId }
            val normalized = incoming.copy(sourceId = sourceId, sourceName = sourceName)
            // Without a matched record, the source's non-deleted base event of the same series seeds the merge.
            val seededByBase = existing
                ?: snapshot.records.firstOrNull { stored ->
                    !stored.deleted &&
                        stored.sourceId == sourceId &&
                        stored.event.calendarBaseUid() == incoming.calendarBaseUid() &&
                        stored.event.recurrenceId.isNullOrBlank()
                }
            val sourceEvent = mergeCalendarEventFromSource(
                existing = seededByBase?.event,
                incoming = normalized,
            )
            // Conflicted records and dirty local deletions win over the incoming copy.
            val next = when {
                existing?.conflict != null -> existing
                existing != null && existing.deleted && existing.dirty -> existing
                existing == null -> StoredCalendarEvent(
                    recordId = newCalendarRecordId(),
                    sourceId = sourceId,
                    event = sourceEvent,
                    dirty = cloudEligible,
                    lastModified = now,
                )
                // An unchanged event keeps its version. It only becomes dirty when eligible for
                // cloud and never uploaded (remoteRevision 0).
                existing.event == sourceEvent && !existing.deleted -> existing.copy(
                    dirty = existing.dirty || (cloudEligible && existing.remoteRevision == 0L),
                )
                else -> existing.copy(
                    event = sourceEvent,
                    dirty = existing.dirty || cloudEligible,
                    deleted = false,
                    lastModified = now,
                    localVersion = existing.localVersion + 1,
                )
            }
            records += next
        }
        // Unmatched records are kept when they are live cancellations, conflicts or pending local
        // deletions. Otherwise they become synced tombstones if cloudEligible, or are dropped from
        // the snapshot.
        existingByIdentity.values
            .filterNot { it.recordId in replacementIncomingRecordIds }
            .forEach { stored ->
                when {
                    stored.event.cancellation != null && !stored.deleted -> records += stored
                    stored.conflict != null -> records += stored
                    stored.deleted && stored.dirty -> records += stored
                    cloudEligible -> records += stored.copy(
                        dirty = true,
                        deleted = true,
                        lastModified = now,
                        localVersion = stored.localVersion + 1,
                    )
                    else -> Unit
                }
            }
        write(snapshot.copy(records = records))
    }

    override suspend fun upsert(
        sourceId: String,
        sourceName: String,
        event: CalendarEvent,
        cloudEligible: Boolean,
        replaceAttachments: Boolean,
    ): CalendarEvent = mutex.withLock {
        val snapshot = read()
        val stored = upsertLocked(
            snapshot = snapshot,
            sourceId = sourceId,
            sourceName = sourceName,
            event = event,
            cloudEligible = cloudEligible,
            replaceAttachments = replaceAttachments,
        )
        // Per-source counter of CalDAV-origin upserts. An absent entry counts as 0, so the first
        // bump stores 1.
        if (event.origin == CalendarEventOrigin.CALDAV) {
            externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
        }
        stored
    }
}
