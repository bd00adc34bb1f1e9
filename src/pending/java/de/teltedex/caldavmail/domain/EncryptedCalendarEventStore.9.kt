package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {

    /**
     * Guards both maps and the stored events; it is only held briefly and never across load().
     */
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()

    override suspend fun refreshDeviceSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?,
    ) {
        // Device sources always store their events with DEVICE_LOCAL as the origin.
        refreshExternalSource(
            sourceId = sourceId,
            sourceName = sourceName,
            from = from,
            to = to,
            origin = CalendarEventOrigin.DEVICE_LOCAL,
            cloudEligible = cloudEligible,
            load = load,
        )
    }

    // Serialises refreshes per source, reloads the events and replaces the stored
    // events only when the source version has not changed in the meantime.
    private suspend fun refreshExternalSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        origin: CalendarEventOrigin,
        cloudEligible: Boolean,
        load: suspend () -> List<CalendarEvent>?,
    ) {
        // The per-source lock is created under the shared mutex so concurrent callers for one
        // sourceId always share one Mutex; entries are never removed.
        val refreshLock = mutex.withLock {
            externalRefreshLocks.getOrPut(sourceId) { Mutex() }
        }
        refreshLock.withLock {
            // Remember the version before loading; a change meanwhile discards the loaded events.
            val version = mutex.withLock {
                externalRefreshVersions[sourceId]
            }
            // A null result means the load failed or was skipped, so the stored events stay as
            // they are.
            val events = load() ?: return
            mutex.withLock {
                if (externalRefreshVersions[sourceId] == version) {
                    replaceSourceLocked(
                        sourceId = sourceId,
                        sourceName = sourceName,
                        events = events.map { it.copy(origin = origin) },
                        fromEpochMillis = from,
                        toEpochMillis = to,
                        cloudEligible = cloudEligible,
                    )
                }
            }
        }
    }

}
