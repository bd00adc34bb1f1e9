package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments,
) : CalendarEventStore {
    private val mutex = Mutex()

    // Applies a scoped calendar update from the cloud under the store's lock and
    // returns the relocations that were blocked.
    internal suspend fun receiveScopedCloud(
        calendarId: String,
        userId: String,
        records: List<CollectionPageRecord>,
        revision: Long,
        remoteChoices: Map<Pair<String, String>, Pair<Long, Long>> = emptyMap(),
        ownPublicationEcho: Boolean = false,
        departures: List<CollectionDeparture> = emptyList(),
        confirmations: List<Pair<CollectionRecord, Long>> = emptyList(),
    ): Set<String> = mutex.withLock {
        // The read sits inside the lock, so no other update can change the snapshot between this
        // read and the write below.
        val previous = read()
        val prepared = originals.prepareScopedCalendarRelocations(
            current = previous,
            calendarId = calendarId,
            accountId = userId,
            cloudRecords = records,
            batchRevision = revision,
            remoteRetained = remoteChoices,
            durablePublicationEcho = ownPublicationEcho,
            authoritativeDepartures = departures,
            sourceConfirmations = confirmations,
        )
        // The write is skipped when nothing changed, but blocked relocations are still returned.
        if (prepared.snapshot != previous) {
            // Calendar ids tombstoned before and present again in the new snapshot are passed on,
            // along with source conflicts that the new snapshot dropped.
            write(
                snapshot = prepared.snapshot,
                refreshCurrentAccountCursor = false,
                replacedScopes = prepared.replacedScopes,
                changedTombstonedCalendarIds = previous.calendarTombstones.map(MorgaCalendarDefinition::id).toSet()
                    .intersect(prepared.snapshot.calendars.map(MorgaCalendarDefinition::id).toSet()),
                prunedCalDavConflicts = previous.originalSourceConflicts.filterNot { conflict ->
                    conflict in prepared.snapshot.originalSourceConflicts
                }.toSet(),
            )
        }
        prepared.blockedRelocations
    }

}
