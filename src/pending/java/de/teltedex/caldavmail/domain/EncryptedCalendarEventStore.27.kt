package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore internal constructor(
    private val store: EncryptedJsonDocumentStore<CalendarEventStoreSnapshot>,
    private val originals: CalendarOriginalDocuments,
    private val mutex: Mutex
) : CalendarEventStore {
    // Checks a page of cloud calendar records against the stored revision and ordering,
    // then writes the merged snapshot if it changed.
    internal suspend fun receiveCloudPage(
        records: List<CollectionPageRecord>,
        cursor: Long,
        expectedCursor: Long? = null,
        replay: Boolean = false
    ) = mutex.withLock {
        val current = read()
        // A null expectedCursor skips the revision check.
        require(expectedCursor == null || current.syncRevision == expectedCursor) {
            "Der Kalenderbestand wurde zwischenzeitlich synchronisiert."
        }
        require(cursor >= current.syncRevision) { "Die Kalenderrevision ist zurückgegangen." }
        // On replay the lower bound starts at zero, so records at or below the stored revision are
        // accepted again.
        var previous = if (replay) 0L else current.syncRevision
        // Revisions must strictly increase and stay within cursor: with revision 5 and cursor 9,
        // 6, 8, 9 passes but 6, 6 fails.
        records.forEach { record ->
            require(record.remote.revision > previous && record.remote.revision <= cursor) {
                "Ungültige Reihenfolge der Kalenderseite."
            }
            previous = record.remote.revision
        }
        val next = prepareCalendarCloudRecords(originals, current, records, cursor)
        if (next.snapshot != current) {
            write(
                next.snapshot,
                false,
                next.replacedScopes,
                current.calendarTombstones.map { it.id }
                    .toSet()
                    .intersect(next.snapshot.calendars.map { it.id }.toSet())
            )
        }
    }
}
