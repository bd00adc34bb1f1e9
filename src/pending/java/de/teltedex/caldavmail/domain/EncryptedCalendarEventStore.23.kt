package de.teltedex.caldavmail.domain

import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val file: File,
    private val crypto: CalendarDataCrypto,
    private val originals: CalendarOriginalDocuments =
        EncryptedCalendarOriginalDocuments(file.parentFile ?: file, crypto),
    private val mutex: Mutex = Mutex(),
) : CalendarEventStore {
    override suspend fun resolveCloudConflict(
        record: StoredCalendarEvent,
        useRemote: Boolean,
    ): Unit = mutex.withLock {
        // Reading under the lock keeps the checks and the write on one consistent state.
        val current = read()
        val local = current.records.firstOrNull { it.recordId == record.recordId }
            ?: error("Termin nicht mehr vorhanden.")
        // The stored conflict must still be the one the caller decided on.
        if (local.localVersion != record.localVersion ||
            local.conflict != record.conflict ||
            record.conflict == null
        ) {
            throw CalendarConflictChanged()
        }
        val overview = calendarCloudConflictOverview(current)
        // Only a record listed in the current cloud conflict overview may be resolved here;
        // otherwise an IllegalArgumentException is thrown and nothing is written.
        require(overview.events.any { it.recordId == local.recordId }) {
            "Bitte den zusammengehörigen Kalenderkonflikt vollständig entscheiden."
        }
        write(resolveStoredOriginalConflict(originals, current, local, useRemote))
    }
}
