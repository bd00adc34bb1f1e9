package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore(
    private val originals: CalendarOriginalDocuments
) : CalendarEventStore {
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    /**
     * The mutex keeps the read-modify-write atomic across concurrent calls.
     */
    override suspend fun delete(sourceId: String, event: CalendarEvent, cloudEligible: Boolean) = mutex.withLock {
        val current = read()
        val next = current.withoutEvent(sourceId, event, cloudEligible)
        if (next != current) write(next)
        if (event.origin == CalendarEventOrigin.CALDAV) externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
    }

    private suspend fun CalendarEventStoreSnapshot.withoutEvent(
        sourceId: String,
        event: CalendarEvent,
        cloudEligible: Boolean
    ): CalendarEventStoreSnapshot {
        val targetIdentity = event.identity()
        val seriesUid = event.calendarBaseUid()
        val seriesIndex = if (
            event.origin == CalendarEventOrigin.MORGA_LOCAL &&
            !event.recurrenceId.isNullOrBlank()
        ) {
            records.indexOfFirst { record ->
                !record.deleted &&
                    record.sourceId == sourceId &&
                    record.event.uid == seriesUid &&
                    record.event.isLocalSeriesMaster()
            }
        } else {
            -1
        }
        val indexes = records.indices.filter { index ->
            val occurrence = records[index]
            !occurrence.deleted &&
                occurrence.sourceId == sourceId &&
                if (occurrence.event.identity() == targetIdentity) {
                    true
                } else {
                    val deviceOccurrence =
                        event.recurrenceId.isNullOrBlank() &&
                            event.deviceCalendarOccurrenceKey() == null &&
                            !event.resourceId.isNullOrBlank() &&
                            occurrence.event.resourceId == event.resourceId
                    val virtualOccurrence =
                        !event.uid.isNullOrBlank() &&
                            occurrence.event.uid == event.uid &&
                            occurrence.event.recurrenceId == event.recurrenceId

                    val localSeriesOccurrence =
                        event.isLocalSeriesMaster() &&
                            occurrence.event.origin == CalendarEventOrigin.MORGA_LOCAL &&
                            occurrence.event.calendarBaseUid() == seriesUid
                    deviceOccurrence || virtualOccurrence || localSeriesOccurrence
                }
        }
        // Returning this unchanged lets delete() see next == current and skip the write.
        if (indexes.isEmpty() && seriesIndex < 0) return this
        val deletedRecordIds = indexes.mapTo(HashSet()) { records[it].recordId }
        removeOriginalSelection(
            originals,
            this,
            sourceId,
            event,
            deletedRecordIds,
            cloudEligible
        )?.let { return it }
        val next = records.toMutableList()
        if (seriesIndex >= 0) {
            val current = next[seriesIndex]
            // This cannot fail, because seriesIndex >= 0 requires a non-blank recurrenceId.
            val occurrenceDate = requireNotNull(event.recurrenceId)
            val exception =
                if (occurrenceDate.length == 8) "EXDATE;VALUE=DATE:$occurrenceDate" else "EXDATE:$occurrenceDate"
            val properties = current.event.recurrenceProperties
            // An identical EXDATE line already present means no change and no localVersion bump on
            // repeated deletes.
            if (properties.lineSequence().none { line -> line == exception }) {
                // Trailing CR/LF is trimmed before appending, and empty properties are dropped, so
                // the result has no blank line and always ends in CRLF.
                val updatedProperties = listOf(properties.trimEnd('\r', '\n'), exception)
                    .filter(String::isNotEmpty)
                    .joinToString("\r\n", postfix = "\r\n")
                next[seriesIndex] = current.copy(
                    event = current.event.copy(recurrenceProperties = updatedProperties),
                    dirty = current.dirty || cloudEligible,
                    updatedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = current.localVersion + 1
                )
            }
        }
        // Cloud-eligible records stay as dirty tombstones so the deletion can be synced. Others
        // are dropped outright.
        if (cloudEligible) {
            for (index in indexes) {
                next[index] = next[index].copy(
                    dirty = true,
                    deleted = true,
                    updatedAtEpochMillis = currentMorgaEpochMillis(),
                    localVersion = next[index].localVersion + 1
                )
            }
        } else {
            // Removes from the highest index down, so each removal leaves the lower indexes still
            // to be removed unchanged.
            for (index in indexes.asReversed()) next.removeAt(index)
        }
        return copy(records = next)
    }

}
