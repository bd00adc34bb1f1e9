package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Calendar source changes run under the store's lock; each re-reads the current snapshot
// and refuses to write if it no longer matches the expected one.
class EncryptedCalendarEventStore : CalendarEventStore {
    private val mutex = Mutex()
    internal suspend fun queueCalendarSourceDeletion(expected: CalendarEventStoreSnapshot, remote: MorgaCalendarDefinition): Unit = mutex.withLock {
        val current = read()
        // Another change may have landed since the caller took its snapshot; throwing here keeps a
        // decision based on stale data from being written.
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withCalendarSourceDeletion(remote)
        write(proposed, sourceIds = setOf(remote.sourceId))
    }

    internal suspend fun restoreEmptyCalendarSource(expected: CalendarEventStoreSnapshot, id: String): Unit = mutex.withLock {
        val current = read()
        if (current != expected) throw CalendarConflictChanged()
        val proposed = current.withRestoredEmptyCalendar(id)
        // single throws unless exactly one calendar in the proposed snapshot has this id.
        val changedSourceId = proposed.calendars.single { it.id == id }.sourceId
        write(proposed, sourceIds = setOf(changedSourceId), calendarIds = setOf(id))
    }
}
