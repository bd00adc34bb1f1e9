package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore :
    CalendarEventStore {

    /**
     * Serializes each read-modify-write so that concurrent calls cannot overwrite each other's
     * changes.
     */
    private val mutex = Mutex()

    private fun CalendarEventStoreSnapshot.eventsInRange(
        sourceIds: Set<String>,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent> {
        // Records are grouped per source, so cancellations and recurrence overrides only ever
        // apply to events from the same source. Deleted records are dropped before that.
        return records.asSequence()
            .filter { it.sourceId in sourceIds }
            .groupBy { it.sourceId }
            .values
            .flatMap { records ->
                records
                    .filterNot { it.deleted }
                    .map { it.event }
                    .withCalendarFileCancellations()
                    .let { events ->
                        // Recurrence overrides grouped by the UID of their series master
                        val overridesByBase = events.asSequence()
                            .filter { it.recurrenceId != null }
                            .groupBy { calendarBaseUid(it) }
                        // With from=100 and to=200, an event from 50 to 100 is dropped, one from
                        // 100 to 100 is kept, and one starting at 200 is dropped.
                        events.flatMap { event ->
                            if (event.isLocalSeriesMaster) {
                                expandLocalSeries(
                                    event,
                                    overridesByBase[event.uid].orEmpty()
                                        .mapNotNull { it.recurrenceId },
                                    fromEpochMillis,
                                    toEpochMillis
                                )
                            } else if (event.endEpochMillis <= fromEpochMillis && event.startEpochMillis != fromEpochMillis || event.startEpochMillis >= toEpochMillis) {
                                // Outside the range; a zero-length event at the range start still counts
                                emptyList()
                            } else {
                                listOf(event)
                            }
                        }
                    }
            }
            .sortedBy { it.startEpochMillis }
    }

    override suspend fun knownSources(): List<CalendarCollection> =
        mutex.withLock { read().knownSources() }

    override suspend fun createMorgaCalendar(name: String): MorgaCalendarDefinition =
        mutex.withLock {
            val clean = name.trim()
            // Length is checked after trimming. A blank name or one over 200 characters throws
            // IllegalArgumentException.
            require(clean.isNotEmpty() && clean.length <= 200) { "Ungültiger MOrga-Kalendername." }
            val created = MorgaCalendarDefinition(
                id = newCalendarRecordId(),
                name = clean
            )
            val snapshot = read()
            write(snapshot.copy(calendars = snapshot.calendars + created))
            created
        }

}
