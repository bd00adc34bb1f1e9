/*
 * Covers how invitation mail changes calendar events, from the rule functions up to the monitor
 * and the HTTPS gateway. applyCalendarSignal and validCalendarSignal are checked for repeated and
 * older replies, cancellation by the organizer, and rejected signals. EncryptedCalendarEventStore
 * over in-memory storage is checked for .ics import, duplicate detection, export and replacement
 * by a mailed file. CalendarMailMonitor.synchronize runs with a fake gateway whose scan yields one
 * REPLY; JvmCalendarMailGateway.apply runs against a MockWebServer that serves a series and
 * records the PUT; removeCancelled first offers a loosely matched event and then removes the
 * chosen one.
 */
package de.teltedex.caldavmail.domain

import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** Answers to invitations and calendar mail (REPLY, CANCEL) applied to events. */
class CalendarMailTest {
    /**
     * Organized by me@localhost, with one attendee you@localhost and sequence 2; it runs from
     * epoch 0 for one hour.
     */
    private val event = CalendarEvent(
        "m1", "cal", "Planung", "", "", 0, 3_600_000L, "UTC", "me@localhost",
        listOf("you@localhost"), 2,
    )

    /**
     * Builds a signal for UID m1 in which the sender answers ACCEPTED; a REPLY names me@localhost
     * as organizer, matching the event, while other methods name the sender.
     */
    private fun signal(method: String, sender: String, sequence: Int = 2, stamp: String = "20260301T080000Z") =
        CalendarMailSignal(
            sender, "", method, "m1", sequence, stamp, if (method == "REPLY") "me@localhost" else sender, "",
            listOf(sender), mapOf(sender to InvitationAnswer.ACCEPTED), "",
        )

    @Test
    fun replyOfAnAttendeeSetsItsStatusOnce() {
        // The reply of you@localhost at the event's sequence 2 records its answer.
        val answered = applyCalendarSignal("me@localhost", event, signal("REPLY", "you@localhost"))
        assertEquals(InvitationAnswer.ACCEPTED, answered.attendeeStatuses["you@localhost"])
        // The same revision again, or a reply for an older sequence, changes nothing.
        assertSame(answered, applyCalendarSignal("me@localhost", answered, signal("REPLY", "you@localhost")))
        assertSame(event, applyCalendarSignal("me@localhost", event, signal("REPLY", "you@localhost", sequence = 1)))
    }

    @Test
    fun onlyTheOrganizerCancelsAndNotOwnMail() {
        // The roles are turned around: boss@localhost organizes and me@localhost is invited.
        val invited = event.copy(organizer = "boss@localhost", attendees = listOf("me@localhost"))
        assertNotNull(applyCalendarSignal("me@localhost", invited, signal("CANCEL", "boss@localhost")).cancellation)
        // A CANCEL sent from the user's own address is rejected.
        assertFalse(validCalendarSignal("me@localhost", signal("CANCEL", "me@localhost")))
        // A stamp that is not in the date-time form used above makes the signal invalid.
        assertFalse(validCalendarSignal("me@localhost", signal("REPLY", "you@localhost", stamp = "gestern")))
    }

    /**
     * Map-backed storage, as in the store test.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /** Events of an .ics file go into the local MOrga calendar and come back out on export. */
    @Test
    fun icsImportAndExportRoundTrip() = runBlocking<Unit> {
        val store = EncryptedCalendarEventStore(MemoryStorage())
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:ics-1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260316T090000Z\r\nDTEND:20260316T100000Z\r\nSUMMARY:Planung\r\n" +
            "END:VEVENT\r\nEND:VCALENDAR\r\n"
        // readCalendarFile parses the text into events, which go into the default file source.
        val imported = store.importLocalEvents(readCalendarFile(ics), false, defaultCalendarFileSourceId, null)
        assertEquals(1, imported.imported)
        // The same file again is a duplicate, not a second event.
        assertEquals(0, store.importLocalEvents(readCalendarFile(ics), false, defaultCalendarFileSourceId, null).imported)
        // Exporting the same source turns the stored event back into iCalendar text.
        val exported = store.exportCalendarFile(defaultCalendarFileSourceId)
        assertEquals(1, exported.eventCount)
        val back = readCalendarFile(exported.icalendar).single()
        // 1_773_651_600_000 is 16 March 2026 09:00 UTC, the file's DTSTART.
        assertEquals("Planung" to 1_773_651_600_000L, back.title to back.startEpochMillis)
    }

    /** A calendar file received by mail replaces the stored event with its place and description. */
    @Test
    fun aMailedCalendarFileKeepsItsPlaceAndDescription() = runBlocking<Unit> {
        val store = EncryptedCalendarEventStore(MemoryStorage())
        // Left open after SUMMARY so that the mailed version can append LOCATION and DESCRIPTION
        // before closing the event.
        val event = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:mail-1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260316T090000Z\r\nDTEND:20260316T100000Z\r\nSUMMARY:Planung\r\n"
        store.importLocalEvents(readCalendarFile(event + "END:VEVENT\r\nEND:VCALENDAR\r\n"), false, defaultCalendarFileSourceId, null)
        // The stored family of mail-1 is read before the replacement and handed to it as the
        // expected state.
        val expected = store.snapshot().mailImportFamily(defaultCalendarFileSourceId, "mail-1")
        // The mailed copy carries a DTSTAMP one day later than the stored one.
        val mailed = event.replace("20260301T080000Z", "20260302T080000Z") +
            "LOCATION:Raum 2\r\nDESCRIPTION:Agenda folgt\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        store.replaceMailCalendarFile(mailed, "mail-1", expected, defaultCalendarFileSourceId, false, null)
        // The single live record with UID mail-1 holds the mailed place and description.
        val stored = store.snapshot().records.single { !it.deleted && it.event.uid == "mail-1" }.event
        assertEquals("Raum 2" to "Agenda folgt", stored.location to stored.description)
    }

    /** A REPLY found in the scanned inbox updates the attendee's status on the stored event. */
    @Test
    fun monitorAppliesAReplyFromTheInbox() = runBlocking<Unit> {
        val store = EncryptedCalendarEventStore(MemoryStorage())
        // The event goes into the default file source.
        store.upsert(defaultCalendarFileSourceId, "MOrga", event.copy(calendarId = defaultCalendarFileSourceId, origin = CalendarEventOrigin.MORGA_LOCAL), false, false)
        // The REPLY matches the stored event: UID m1, SEQUENCE 2, DTSTART at epoch 0 and organizer
        // me@localhost.
        val reply = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\nUID:m1\r\nSEQUENCE:2\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:19700101T000000Z\r\nORGANIZER:mailto:me@localhost\r\n" +
            "ATTENDEE;PARTSTAT=ACCEPTED:mailto:you@localhost\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // Only scan and parse do any work; find, apply and remove do nothing, so the answer can
        // reach the event only through the store.
        val gateway = object : CalendarMailGateway {
            val parser = JvmCalendarMailGateway()
            // With an empty cursor the page carries the reply and the next cursor 1; any other
            // cursor gets an empty page.
            override suspend fun scan(account: AccountDraft, folder: String, cursor: String) =
                CalendarMailPage("1", if (cursor.isEmpty()) listOf("you@localhost" to reply) else emptyList())
            override fun parse(sender: String, raw: String) = parser.parse(sender, raw)
            override suspend fun find(account: AccountDraft, calendar: CalendarCollection, uid: String, recurrenceId: String, recurrenceTimeZone: String) = emptyList<CalendarEvent>()
            override suspend fun apply(account: AccountDraft, event: CalendarEvent, signal: CalendarMailSignal) = Unit
            override suspend fun remove(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = Unit
        }
        val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, "")
        // The trailing block supplies the account list; the three-argument callback always answers
        // false.
        CalendarMailMonitor(MemoryStorage(), gateway, store, { _, _, _ -> false }) { listOf(account) }
            .synchronize(listOf(account), MailPreferences())

        val stored = store.snapshot().records.single { it.event.uid == "m1" }.event
        assertEquals(InvitationAnswer.ACCEPTED, stored.attendeeStatuses["you@localhost"])
    }

    /** A REPLY for one occurrence reaches its stored override, which takes the organizer from the series. */
    @Test
    fun replyReachesAnOverrideWithoutItsOwnOrganizer() = runBlocking<Unit> {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val trust = File.createTempFile("calendar-mail-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test", held.certificate)
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // The gateway's HTTPS connections trust the mock server's certificate through these JVM
        // properties.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The override for 16 March repeats no ORGANIZER; only the series master names
        // me@localhost.
        val stored = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:w1\r\nSEQUENCE:0\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260302T090000Z\r\nDTEND:20260302T100000Z\r\n" +
            "RRULE:FREQ=WEEKLY;COUNT=10\r\nSUMMARY:Jour fixe\r\nORGANIZER:mailto:me@localhost\r\n" +
            "ATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:you@localhost\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:w1\r\n" +
            "SEQUENCE:0\r\nDTSTAMP:20260301T080000Z\r\nRECURRENCE-ID:20260316T090000Z\r\n" +
            "DTSTART:20260316T110000Z\r\nDTEND:20260316T120000Z\r\nSUMMARY:Jour fixe\r\n" +
            "ATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:you@localhost\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // The reply of you@localhost accepts the 16 March occurrence only.
        val reply = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nMETHOD:REPLY\r\nBEGIN:VEVENT\r\nUID:w1\r\nSEQUENCE:0\r\n" +
            "DTSTAMP:20260310T080000Z\r\nRECURRENCE-ID:20260316T090000Z\r\nDTSTART:20260316T110000Z\r\n" +
            "ORGANIZER:mailto:me@localhost\r\nATTENDEE;PARTSTAT=ACCEPTED:mailto:you@localhost\r\n" +
            "END:VEVENT\r\nEND:VCALENDAR\r\n"
        val dav = MockWebServer()
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // The first answer serves the stored calendar with an ETag; the second, 204, answers the
        // write.
        dav.enqueue(MockResponse().setHeader("ETag", "\"1\"").setBody(stored))
        dav.enqueue(MockResponse().setResponseCode(204))
        dav.start()
        try {
            val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, dav.url("/cal/").toString())
            val gateway = JvmCalendarMailGateway()

            // The event's resourceId points at the mock resource, and the signal is the parsed
            // reply.
            gateway.apply(account, event.copy(uid = "w1", resourceId = dav.url("/cal/w1.ics").toString()), gateway.parse("you@localhost", reply))

            // Skips the request that received the stored calendar.
            dav.takeRequest()
            // Waits up to one second for the second request and requires a PUT whose body carries
            // the accepted answer.
            val put = dav.takeRequest(1, TimeUnit.SECONDS)
            assertEquals("PUT", put?.method)
            assertTrue("PARTSTAT=ACCEPTED" in put!!.body.readUtf8())
        } finally {
            // The server is shut down even when an assertion fails.
            dav.shutdown()
        }
    }

    /** A cancellation with another UID is offered the loosely matching event; the chosen one is removed. */
    @Test
    fun looseCancellationOffersTheEventAndRemovesTheChosenOne() = runBlocking<Unit> {
        val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, "https://localhost/cal/")
        // The stored event has UID review-c while the cancellation below uses review-d, so only
        // the title links them.
        val stored = event.copy(
            uid = "review-c", calendarId = calendarSelectionId(accountKey(account), account.calendarUrl), title = "Quartalsreview",
            organizer = "boss@localhost", attendees = listOf("me@localhost"), sequence = 0,
            resourceId = "https://localhost/cal/review-c.ics", etag = "\"1\"",
        )
        val store = EncryptedCalendarEventStore(MemoryStorage())
        // Kept in the store under the account's calendar selection id.
        store.upsert(stored.calendarId, "Kalender", stored, false, false)
        val removed = mutableListOf<String>()
        val gateway = object : CalendarMailGateway {
            // scan returns its own cursor and no mail; parse throws if it is ever reached.
            override suspend fun scan(account: AccountDraft, folder: String, cursor: String) = CalendarMailPage(cursor, emptyList())
            override fun parse(sender: String, raw: String) = error("unused")
            override suspend fun find(account: AccountDraft, calendar: CalendarCollection, uid: String, recurrenceId: String, recurrenceTimeZone: String) = emptyList<CalendarEvent>()
            override suspend fun apply(account: AccountDraft, event: CalendarEvent, signal: CalendarMailSignal) = Unit
            override suspend fun remove(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) = Unit
            // The candidate search returns the stored event for any title.
            override suspend fun standaloneCancellationCandidates(account: AccountDraft, calendar: CalendarCollection, title: String) = listOf(stored)
            // Records the UID of each confirmed removal.
            override suspend fun removeConfirmed(account: AccountDraft, event: CalendarEvent, invitation: CalendarInvitationDetails, attendee: String) { removed += event.uid }
        }
        val monitor = CalendarMailMonitor(MemoryStorage(), gateway, store, { _, _, _ -> false }) { listOf(account) }
        // A CANCEL for review-d at sequence 1 from boss@localhost, whose summary is the stored
        // title with a prefix.
        val cancellation = CalendarInvitationDetails(
            "CANCEL", "review-d", 1, "Abgesagt: Quartalsreview", "", "", "boss@localhost", listOf("me@localhost"),
            0, 3_600_000L, "UTC", "", "", "", false,
        )

        // Without a chosen event, the monitor throws CalendarCancellationNotFound carrying the
        // candidates.
        val offered = assertFailsWith<CalendarCancellationNotFound> { monitor.removeCancelled(account, cancellation, "boss@localhost", false) }.candidates
        assertEquals(listOf("review-c"), offered.map { it.uid })
        // Passing the offered event confirms it as the one to remove.
        monitor.removeCancelled(account, cancellation, "boss@localhost", false, offered.single())
        assertEquals(listOf("review-c"), removed)
        // Afterwards the store also holds no live record of review-c.
        assertTrue(store.snapshot().records.none { !it.deleted && it.event.uid == "review-c" })
    }
}
