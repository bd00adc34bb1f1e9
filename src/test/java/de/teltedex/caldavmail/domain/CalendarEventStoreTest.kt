/*
 * Exercises EncryptedCalendarEventStore over an in-memory SecureTextStorage. The tests cover
 * window-scoped CalDAV refreshes, the filter for declined events, deletion, revision checks on
 * cloud records, and adopting a cloud page whose event links to a published original document. A
 * final snapshot test checks that restoring an empty calendar clears its deletion. Reopening a
 * second store over the same storage instance shows that refreshes were written to storage and not
 * only kept in memory.
 */
package de.teltedex.caldavmail.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

/** The calendar store the grid reads: CalDAV refreshes replace one window, declined events stay hidden. */
class CalendarEventStoreTest {
    /**
     * Map-backed storage: a missing name reads as null, and deleting an absent name does nothing.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    private val url = "https://dav.localhost/cal/"
    /**
     * Each event lasts one second and gets a resource URL built from the calendar URL and its UID,
     * so events differ only by UID, start and answer.
     */
    private fun event(uid: String, start: Long, answer: InvitationAnswer? = null) = CalendarEvent(
        uid = uid, calendarId = url, title = uid, description = "", location = "", startEpochMillis = start,
        endEpochMillis = start + 1_000L, timeZoneId = "UTC", organizer = "", attendees = emptyList(), sequence = 0,
        resourceId = "$url$uid.ics", etag = "\"1\"", participationStatus = answer,
    )

    @Test
    fun aRefreshReplacesItsWindowAndKeepsTheRest() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val store = EncryptedCalendarEventStore(storage)
        store.refreshCalDavSource(url, "Kalender", 0L, 100_000L) { listOf(event("a", 10_000L), event("b", 50_000L)) }
        // The window 200_000 to 300_000 does not overlap 0 to 100_000.
        store.refreshCalDavSource(url, "Kalender", 200_000L, 300_000L) { listOf(event("c", 250_000L)) }
        // The second window's refresh keeps a and b; a new refresh of the first window drops b.
        store.refreshCalDavSource(url, "Kalender", 0L, 100_000L) {
            // Event a moves to 20_000 and the declined d is new; b is missing from this result and
            // is dropped.
            listOf(event("a", 20_000L), event("d", 30_000L, InvitationAnswer.DECLINED))
        }

        val reopened = EncryptedCalendarEventStore(storage)
        // With false, declined events are hidden, so d is left out; results are ordered by start:
        // a at 20_000, d at 30_000, c at 250_000.
        assertEquals(listOf("a", "c"), reopened.load(setOf(url), 0L, 300_000L, false).map { it.uid })
        assertEquals(listOf("a", "d", "c"), reopened.load(setOf(url), 0L, 300_000L, true).map { it.uid })
        // The refresh replaced a's earlier start of 10_000.
        assertEquals(20_000L, reopened.load(setOf(url), 0L, 100_000L, false).first().startEpochMillis)

        // Deleting a leaves c, while d stays hidden by the false filter.
        reopened.delete(url, event("a", 20_000L), false)
        assertEquals(listOf("c"), reopened.load(setOf(url), 0L, 300_000L, false).map { it.uid })
    }

    @Test
    fun aCloudRecordIsAppliedOnceAndAnOlderRevisionIsIgnored() = runBlocking<Unit> {
        val store = EncryptedCalendarEventStore(MemoryStorage())
        val source = defaultCalendarFileSourceId
        val local = event("cloud", 10_000L).copy(calendarId = source, origin = CalendarEventOrigin.MORGA_LOCAL, resourceId = "", etag = "")
        // Revision 2 is applied first.
        val record = StoredCalendarEvent(newCalendarRecordId(), source, local, remoteRevision = 2)
        store.applyRemote(record)
        // Revision 1 with the title alt is older and must not overwrite it, so the title stays
        // cloud, the helper's UID.
        store.applyRemote(record.copy(remoteRevision = 1, event = local.copy(title = "alt")))
        assertEquals(listOf("cloud"), store.load(setOf(source), 0L, 100_000L, false).map { it.title })
    }

    @Test
    fun aCloudPageWithAnOriginalCohortIsAdopted() = runBlocking<Unit> {
        val storage = MemoryStorage()
        val store = EncryptedCalendarEventStore(storage)
        // The original document is published into the same storage the store uses.
        val document = CalendarOriginalDocuments(storage).publish("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" +
            "BEGIN:VEVENT\r\nUID:runde\r\nDTSTAMP:20270115T080000Z\r\nDTSTART:20270115T090000Z\r\n" +
            "DTEND:20270115T100000Z\r\nSUMMARY:Runde\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n")
        val sourceId = morgaCalendarSourceId("privat")
        // Links the event record to the document's single component.
        val link = CalendarOriginalLink(document.reference, document.components.single())
        val event = StoredCalendarEvent(newCalendarRecordId(), sourceId, document.readEvents().single()
            .copy(calendarId = sourceId, origin = CalendarEventOrigin.MORGA_LOCAL), 2L, original = link)
        // The source payload groups the document's members under the calendar privat, naming the
        // event by record id and component.
        val source = CalendarOriginalSourcePayload(MorgaCalendarDefinition("privat", "Privat", 1L), listOf(
            CalendarOriginalSourceGroup(CalendarOriginalRemoteReference("a".repeat(64), document.reference),
                listOf(CalendarOriginalSourceMember(event.recordId, link.component)))))
        // The source record and the event record arrive together in one page.
        store.receiveCloudPage(listOf(
            CollectionPageRecord("calendar.source", "privat", CollectionRemote(1L, source.encode(), false, 2)),
            CollectionPageRecord("calendar.event", event.recordId, CollectionRemote(2L, CalendarEventStoreCodec.encodeRecord(event), false, 2)),
        ), 2L)
        // Loading the whole time range with declined events included finds the adopted event by
        // its summary.
        assertEquals(listOf("Runde"), store.load(setOf(sourceId), 0L, Long.MAX_VALUE, true).map { it.title })
    }

    @Test
    fun aRestoredEmptyCalendarIsNoLongerDeleted() {
        val calendar = MorgaCalendarDefinition(newCalendarRecordId(), "Reise")
        // Deleting the calendar source at revision 1 marks it as deleted in the snapshot.
        val removed = CalendarEventStoreSnapshot(calendars = listOf(calendar)).withCalendarSourceDeletion(calendar.copy(revision = 1L))
        // Restoring it as an empty calendar clears the deleted flag and keeps the calendar listed
        // once.
        assertEquals(listOf(calendar.id to false), removed.withRestoredEmptyCalendar(calendar.id).calendars.map { it.id to it.deleted })
    }
}
