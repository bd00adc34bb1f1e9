package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {

    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()
    private val externalRefreshLocks = mutableMapOf<String, Mutex>()

    override suspend fun refreshCalDavOccurrence(
        expected: CalendarEvent,
        refreshAllowed: suspend () -> Boolean,
        load: suspend () -> CalendarEvent?,
    ): CalendarEvent? {
        require(expected.hasCalDavIdentity())
        val sourceId = expected.calendarId
        // The shared mutex is held only to fetch the per-calendar lock, so refreshes of one
        // calendar run one at a time while load() runs without blocking other store access.
        return mutex
            .withLock { externalRefreshLocks.getOrPut(sourceId) { Mutex() } }
            .withLock {
                if (!refreshAllowed()) return expected

                // Captured before loading so that a version change made during load() is detected
                // below.
                val version = mutex.withLock { externalRefreshVersions[sourceId] }
                val refreshed = load()
                // Checked again because the refresh may have been disallowed while loading.
                if (!refreshAllowed()) return expected
                require(refreshed == null || (refreshed.hasCalDavIdentity() && refreshed.sameStoredOccurrence(expected)))

                mutex.withLock {
                    val snapshot = read()
                    val current = snapshot.findOccurrence(expected)
                    // The source's refresh version changed while loading: keep what is stored.
                    if (externalRefreshVersions[sourceId] != version) return current
                    if (refreshed != null) {
                        val updated = upsertLocked(snapshot, sourceId, expected.sourceName, refreshed, false, false)
                        return updated
                    }
                    // A cancelled occurrence is kept instead of being removed.
                    if (current?.cancellation != null) return current

                    // Reached when load() returned null, so the stored copy of this occurrence is
                    // dropped.
                    val records = snapshot.records.filterNot { it.event.sameStoredOccurrence(expected) }
                    // Nothing was removed, so nothing is written.
                    if (records.size == snapshot.records.size) return null
                    write(snapshot.copy(records = records))
                    return null
                }
            }
    }

}
