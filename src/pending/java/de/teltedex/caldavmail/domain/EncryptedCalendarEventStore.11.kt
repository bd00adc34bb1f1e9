package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class EncryptedCalendarEventStore : CalendarEventStore {
    /**
     * Serializes each read-modify-write of stored events and the unsynchronized version map.
     */
    private val mutex = Mutex()

    private val externalRefreshVersions = mutableMapOf<String, Long>()

    override suspend fun confirmDeviceGridOccurrence(
        expected: CalendarEvent,
        saved: CalendarEvent?,
        cloudEligible: Boolean,
    ) {
        mutex.withLock {
            // Throws IllegalArgumentException for events without a device occurrence key; withLock
            // still releases the mutex.
            require(expected.deviceCalendarOccurrenceKey() != null)
            val current = read()
            if (saved != null) {
                upsertLocked(
                    current,
                    expected.calendarId,
                    expected.sourceName,
                    saved,
                    cloudEligible,
                    false,
                )
            } else {
                val updated = withoutEvent(current, expected.calendarId, expected, cloudEligible)
                // Skips the write when nothing was removed; the refresh version below is still
                // bumped.
                if (updated != current) {
                    write(updated)
                }
            }
            // Bump the refresh version of the calendar so observers reload it.
            externalRefreshVersions[expected.calendarId] =
                (externalRefreshVersions[expected.calendarId] ?: 0L) + 1L
        }
    }

}
