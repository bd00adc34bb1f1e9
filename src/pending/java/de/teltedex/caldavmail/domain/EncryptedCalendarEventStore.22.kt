package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    private val cloudMutex = Mutex()

    /**
     * Binds the local calendar store to the given cloud user, optionally adds the default
     * calendar and then synchronizes the calendar collections through [transport].
     */
    override suspend fun synchronizeCloud(
        userId: String,
        transport: CollectionTransport,
        syncedDeviceSources: Set<String>?,
        ensureDefaultCalendar: Boolean,
    ): CollectionSyncResult = cloudMutex.withLock {
        require(userId.isNotBlank())
        transport.commitLocally {
            mutex.withLock {
                val current = read()
                // An empty cloudUserId means the store is unbound; a store bound to a different
                // user fails here before anything is written or transferred.
                require(current.cloudUserId.isEmpty() || current.cloudUserId == userId) {
                    "Der Kalenderspeicher ist bereits einem anderen MOrga-Benutzer zugeordnet. Es wurden keine Daten übertragen."
                }
                var updated = current
                // Binding or first initialization also resets cloudSyncedAtEpochMillis to 0.
                if (!current.coreInitialized || !current.calendarCatalogInitialized || current.cloudUserId.isEmpty()) {
                    updated = updated.copy(
                        cloudSyncedAtEpochMillis = 0L,
                        coreInitialized = true,
                        calendarCatalogInitialized = true,
                        cloudUserId = userId,
                    )
                }
                // The tombstone check keeps a deleted default calendar from being recreated on
                // every sync.
                if (
                    ensureDefaultCalendar &&
                    current.calendars.none { calendar -> calendar.id == "00000000-0000-4000-8000-000000000000" } &&
                    current.calendarTombstones.none { tombstone -> tombstone.id == "00000000-0000-4000-8000-000000000000" }
                ) {
                    updated = updated.copy(
                        calendars = updated.calendars + MorgaCalendarDefinition(
                            id = "00000000-0000-4000-8000-000000000000",
                            name = "MOrga",
                        ),
                    )
                }
                // Skips the write when nothing changed.
                if (updated != current) write(updated)
            }
        }
        // Still runs under cloudMutex, so two cloud syncs never overlap.
        CollectionSynchronizer(
            store = CalendarCollectionSyncStore(this, syncedDeviceSources),
            legacyCoreScopes = setOf("calendar.event", "calendar.source"),
        ).synchronize(transport)
    }
}
