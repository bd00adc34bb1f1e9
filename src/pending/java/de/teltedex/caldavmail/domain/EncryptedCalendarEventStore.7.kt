package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun replaceSource(
        sourceId: String,
        sourceName: String,
        events: List<CalendarEvent>,
        fromEpochMillis: Long,
        toEpochMillis: Long,
        cloudEligible: Boolean
    ) = mutex.withLock {
        replaceSourceLocked(sourceId, sourceName, events, fromEpochMillis, toEpochMillis, cloudEligible)
    }

    override suspend fun confirmMailCalendarImport(
        sourceId: String,
        sourceName: String,
        uid: String,
        events: List<CalendarEvent>
    ) = mutex.withLock {
        val current = read()
        // Every event must belong to the same base uid being confirmed.
        require(uid.isNotBlank() && events.isNotEmpty() && events.all { calendarBaseUid(it) == uid })
        val old = mailImportFamily(current, sourceId, uid)
        // Throws instead of overwriting the family when any existing record has unsaved local
        // edits, a conflict or a saved original.
        require(old.all { !it.dirty && it.conflict == null && it.original == null })
        // Duplicates by uid and recurrenceId keep only the first, so each occurrence maps to at
        // most one record. A matching old record keeps its recordId.
        val fresh = events.distinctBy { it.uid to it.recurrenceId }.map { event ->
            val previous = old.singleOrNull { it.event.uid == event.uid && it.event.recurrenceId == event.recurrenceId }
            StoredCalendarEvent(
                recordId = previous?.recordId ?: newCalendarRecordId(),
                sourceId = sourceId,
                event = event.copy(sourceId = sourceId, sourceName = sourceName),
                importedAtEpochMillis = currentMorgaEpochMillis()
            )
        }
        val oldIds = old.mapTo(HashSet()) { it.recordId }
        write(current.copy(records = current.records.filterNot { it.recordId in oldIds } + fresh), false)
        // Bumped only after a successful write, under the mutex.
        externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
    }

    override suspend fun refreshCalDavSource(
        sourceId: String,
        sourceName: String,
        from: Long,
        to: Long,
        load: suspend () -> List<CalendarEvent>
    ) {
        refreshExternalSource(sourceId, sourceName, from, to, CalendarEventOrigin.CALDAV, false, load)
    }
}
