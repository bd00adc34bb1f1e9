package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val backupCrypto: BackupCrypto,
    private val documentStore: SyncDocumentStore,
    private val accountKeyStore: AtomicFileDocumentStore,
    private val preferencesStore: AtomicFileDocumentStore,
    private val snapshotValidator: CanonicalSnapshotValidator,
    private val mapper: CalendarBackupMapper = CalendarBackupMapper(),
    private val originals: CalendarOriginalDocuments = CalendarOriginalDocuments(snapshotValidator),
    private val integrityStore: CalendarIntegrityStateStore = CalendarIntegrityStateStore(backupCrypto, accountKeyStore)
) : CalendarEventStore {
    /**
     * One lock serializes every read-compare-write, so no other write can land between the
     * snapshot check and the write below.
     */
    private val mutex = Mutex()

    // Discards scoped local calendar data under the store's lock, but only while the
    // stored snapshot still equals the one the caller compared against.
    internal suspend fun discardScopedLocal(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        departures: List<CollectionDeparture>,
        expected: CalendarEventStoreSnapshot,
        discardedIds: Set<String>
    ) {
        mutex.withLock {
            val current = read()
            // If another write landed since the caller's comparison, this throws
            // IllegalArgumentException and nothing is written; the caller has to compare again.
            require(current == expected) {
                "Die lokalen Kalenderfassungen wurden inzwischen ge\u00e4ndert. Bitte erneut vergleichen."
            }
            val plan = prepareScopedLocalDiscard(
                originals,
                current,
                calendarId,
                userId,
                records,
                revision,
                departures,
                discardedIds
            )
            // Passes only the tombstone ids whose calendars remain in the new snapshot, and the
            // current conflicts that the plan's snapshot no longer holds.
            write(
                plan.snapshot,
                false,
                plan.replacedScopes,
                current.calendarTombstones
                    .map { it.id }
                    .toSet()
                    .intersect(plan.snapshot.calendars.map { it.id }.toSet()),
                current.originalSourceConflicts.filterNot(
                    plan.snapshot.originalSourceConflicts::contains
                ).toSet()
            )
        }
    }

}
