package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Guards each read-modify-write together with its version bump.
     */
    private val mutex = Mutex()
    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun confirmCalDavSeriesMove(sourceId: String, targetId: String, resourceId: String) {
        mutex.withLock {
            // Throws before reading or writing; a move within one calendar or with a blank
            // resource id is rejected.
            require(resourceId.isNotBlank() && sourceId != targetId)
            val snapshot = read()
            write(
                snapshot.copy(
                    records = snapshot.records.filterNot {
                        // Every CalDAV occurrence of the resource in the source calendar is
                        // dropped.
                        it.sourceId == sourceId &&
                            it.event.origin == CalendarEventOrigin.CALDAV &&
                            it.event.resourceId == resourceId
                    },
                ),
            )
            // Both calendars changed, so both need a fresh external refresh.
            listOf(sourceId, targetId).forEach { calendarId ->
                externalRefreshVersions[calendarId] = (externalRefreshVersions[calendarId] ?: 0L) + 1L
            }
        }
    }

    override suspend fun confirmCalDavGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent,
        deleted: Boolean,
    ) {
        mutex.withLock {
            val snapshot = read()
            val sourceId = expected.calendarId
            write(
                snapshot.copy(
                    records = snapshot.records.mapNotNull { record ->
                        if (
                            record.sourceId != sourceId ||
                            record.event.origin != CalendarEventOrigin.CALDAV ||
                            record.event.resourceId != expected.resourceId ||
                            record.event.etag != expected.etag
                        ) {
                            return@mapNotNull record
                        }
                        // Only the exact occurrence (same uid and recurrence id) is replaced by
                        // the saved event or removed when deleted.
                        if (
                            record.event.uid == expected.uid &&
                            record.event.recurrenceId == expected.recurrenceId
                        ) {
                            if (deleted) null else record.copy(event = saved)
                        } else {
                            // Other occurrences of the same resource only take over the new etag.
                            record.copy(
                                event = record.event.copy(
                                    etag = saved.etag,
                                ),
                            )
                        }
                    },
                ),
            )
            // The version is bumped even when no record matched.
            externalRefreshVersions[sourceId] = (externalRefreshVersions[sourceId] ?: 0L) + 1L
        }
    }
}
