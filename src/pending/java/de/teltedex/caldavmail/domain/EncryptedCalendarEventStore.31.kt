package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val storage: SecureTextStorage,
    private val originals: CalendarOriginalDocuments
) : CalendarEventStore {
    private var lastReadOriginalIds: Set<String>? = null
    private val mutex = Mutex()

    internal suspend fun acknowledgeCloudBatch(records: List<Pair<CollectionRecord, Long>>) {
        // The read, modify and write run under the mutex, so concurrent acknowledgements or cursor
        // moves cannot overwrite each other.
        mutex.withLock {
            // A batch may hold each type and id pair only once, so no record is acknowledged
            // twice.
            require(records.map { it.first.type to it.first.id }.distinct().size == records.size)
            // Every acknowledged revision must be newer than the one the record was sent with, and
            // the minimum format version must lie in 1..65535.
            require(records.all { (sent, revision) ->
                setOf("calendar.source", "calendar.event").contains(sent.type) && sent.version > 0L &&
                    sent.minimumFormatVersion in 1 until 65536 && revision > sent.revision
            })
            // An empty batch passes validation and returns without reading storage.
            if (records.isEmpty()) return
            val current = read()
            var updated = current
            for ((sent, revision) in records) {
                updated = when (sent.type) {
                    "calendar.source" -> acknowledgeCalendarCloudSource(updated, sent, revision)
                    "calendar.event" -> acknowledgeCalendarCloudEvent(updated, sent, revision)
                    else -> error("Unbekannter Kalenderdatensatz.")
                }
            }
            // Storage is only rewritten when an acknowledgement changed the snapshot.
            if (updated != current) write(updated, false)
        }
    }

    internal suspend fun advanceCloud(cursor: Long, rewind: Boolean = false) {
        mutex.withLock {
            val current = read()
            // Moving the cursor backwards is only allowed when rewinding explicitly.
            require(rewind || cursor >= current.syncRevision)
            if (cursor != current.syncRevision) write(current.copy(syncRevision = cursor))
        }
    }

    private suspend fun read(): CalendarEventStoreSnapshot {
        val raw = storage.read("calendar-event-store-v1")
            ?: return CalendarEventStoreSnapshot().also { lastReadOriginalIds = emptySet() }
        var repaired = false
        val decoded = CalendarEventStoreCodec.decode(raw) { repaired = true }
        val snapshot = decoded.retainOriginalSourceConflicts(decoded).retainCalendarTombstones(decoded)
        validateSnapshot(originals, snapshot)
        lastReadOriginalIds = originalReferenceRecordIds(snapshot)
        // Persist the cleaned-up snapshot if decoding repaired it or retention changed it.
        if (repaired || snapshot != decoded) write(snapshot, repaired)
        return snapshot
    }
}
