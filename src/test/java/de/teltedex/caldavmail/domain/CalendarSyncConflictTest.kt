/*
 * Checks that resolving a cloud conflict on the encrypted event store fails when the stored record
 * no longer matches what the caller holds. A record applied as a remote change has no open
 * conflict, so resolving it raises CalendarConflictChanged. A record id that the store never saw
 * raises IllegalStateException instead.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

/** A cloud conflict is decided only while the store still holds the one the review showed. */
class CalendarSyncConflictTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    @Test
    fun aChangedOrVanishedConflictIsNotResolved() = runBlocking<Unit> {
        val store: CalendarEventStore = EncryptedCalendarEventStore(MemoryStorage())
        val source = defaultCalendarFileSourceId
        val event = CalendarEvent(
            uid = "konflikt", calendarId = source, title = "Runde", description = "", location = "", startEpochMillis = 10_000L,
            endEpochMillis = 20_000L, timeZoneId = "UTC", organizer = "", attendees = emptyList(), sequence = 0,
            origin = CalendarEventOrigin.MORGA_LOCAL,
        )
        // Fresh record id at remote revision 1, stored through applyRemote and not through a local
        // edit, so no conflict is ever opened on it.
        val record = StoredCalendarEvent(newCalendarRecordId(), source, event, remoteRevision = 1)
        store.applyRemote(record)
        // The stored record has no open conflict any more: the dialog shows "changed".
        assertFailsWith<CalendarConflictChanged> { store.resolveCloudConflict(record, true) }
        // Same event under a new record id: the store holds nothing for that id, which is a
        // different failure from a conflict that has changed.
        assertFailsWith<IllegalStateException> { store.resolveCloudConflict(record.copy(recordId = newCalendarRecordId()), true) }
    }
}
