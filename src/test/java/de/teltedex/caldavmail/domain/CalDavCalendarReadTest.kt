/*
 * Checks the CalDAV reader against a MockWebServer that speaks HTTPS with a self-issued
 * certificate. A calendar-query REPORT yields the week's events. A recurring series whose override
 * lies far away yields only its in-window occurrence. A refused MOVE surfaces as its own
 * exception. Each test queues its canned responses before calling startHttps, which stores the
 * certificate in a temporary PKCS12 trust store, points the JVM's trust properties at it and only
 * then starts the server; stop shuts the server down after each test.
 */
package de.teltedex.caldavmail.domain

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** The week grid's events come from a CalDAV calendar-query over https; the series move. */
class CalDavCalendarReadTest {
    private val server = MockWebServer()

    @AfterTest
    fun stop() = server.shutdown()

    // The program sets no trust rules of its own, so the JVM's trust store gets the test CA.
    private fun startHttps(): String {
        // The certificate is issued for localhost and is both what the server presents in the
        // handshake and the only entry of the trust store below.
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        // The false argument leaves proxy tunnelling off, so clients talk TLS to the server
        // directly.
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // The trust store lives in a temporary file that is removed when the JVM exits.
        val trust = File.createTempFile("caldav-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            // Loading with a null stream and password creates an empty keystore, which has to
            // happen before any entry can be set.
            load(null, null)
            setCertificateEntry("test", certificate.certificate)
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // These three properties make the JVM's default trust manager read the temporary store,
        // with the password it was saved under and its PKCS12 type.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The server is started only after HTTPS is configured, so the returned URL is an https
        // URL ending in /cal/.
        server.start()
        return server.url("/cal/").toString()
    }

    @Test
    fun loadsTheEventsOfACalDavCalendar() = runBlocking {
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260316T090000Z\r\nDTEND:20260316T100000Z\r\n" +
            "SUMMARY:Planung\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        // A 207 multistatus with one response whose calendar-data carries the ICS above; queued
        // before the server starts, it answers the first request.
        server.enqueue(MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml").setBody(
            "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:response>" +
                "<d:href>/cal/e1.ics</d:href><d:propstat><d:prop><d:getetag>\"1\"</d:getetag>" +
                "<c:calendar-data>$ics</c:calendar-data></d:prop><d:status>HTTP/1.1 200 OK</d:status>" +
                "</d:propstat></d:response></d:multistatus>",
        ))
        val url = startHttps()
        val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, url)

        // The reader tags the events with the calendar's selection id (account key and URL).
        val events = JvmAccountCalendarEventReader().load(account, CalendarCollection(url, "Kalender"), 1_773_446_400_000L, 1_774_051_200_000L)

        // Only the SUMMARY reaches the title; the window starts at 1_773_446_400_000 (14 March
        // 2026 00:00 UTC) and spans 604_800_000 ms, seven days, so 16 March lies inside.
        assertEquals(listOf("Planung"), events.map { it.title })
        assertEquals(calendarSelectionId(accountKey(account), url), events.single().calendarId)
        // The reader asked with REPORT, the calendar-query method.
        assertEquals("REPORT", server.takeRequest().method)
    }

    @Test
    fun anOverrideOutsideTheLoadedWeekIsLeftOut() = runBlocking {
        // A weekly series from 2 March with COUNT=10 has 4 May as its tenth occurrence, which the
        // second VEVENT overrides by RECURRENCE-ID and moves to 11:00.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:w1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260302T090000Z\r\nDTEND:20260302T100000Z\r\n" +
            "RRULE:FREQ=WEEKLY;COUNT=10\r\nSUMMARY:Jour fixe\r\nEND:VEVENT\r\nBEGIN:VEVENT\r\nUID:w1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nRECURRENCE-ID:20260504T090000Z\r\nDTSTART:20260504T110000Z\r\n" +
            "DTEND:20260504T120000Z\r\nSUMMARY:Jour fixe\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        server.enqueue(MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml").setBody(
            "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:response>" +
                "<d:href>/cal/w1.ics</d:href><d:propstat><d:prop><d:getetag>\"1\"</d:getetag>" +
                "<c:calendar-data>$ics</c:calendar-data></d:prop><d:status>HTTP/1.1 200 OK</d:status>" +
                "</d:propstat></d:response></d:multistatus>",
        ))
        val url = startHttps()
        val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, url)

        // The week of 14 to 21 March 2026 holds only the occurrence of 16 March; the override of 4 May stays out.
        val events = JvmAccountCalendarEventReader().load(account, CalendarCollection(url, "Kalender"), 1_773_446_400_000L, 1_774_051_200_000L)

        // 1_773_651_600_000 is the window start plus 205_200_000 ms (57 hours), i.e. 16 March
        // 09:00 UTC, the series' third occurrence and the only start in the window.
        assertEquals(listOf(1_773_651_600_000L), events.map { it.startEpochMillis })
    }

    /** A server that refuses MOVE is reported as such, so the queue moves the series by copy and delete. */
    @Test
    fun aRefusedSeriesMoveIsReportedForTheCopyFallback() = runBlocking {
        // A minimal calendar whose exact bytes define the fingerprint handed to moveSeries.
        val body = "BEGIN:VCALENDAR\r\nEND:VCALENDAR\r\n"
        // The first queued answer serves the resource with ETag "1", the same ETag the event
        // carries.
        server.enqueue(MockResponse().setHeader("ETag", "\"1\"").setBody(body))
        // The second answer, 405 Method Not Allowed, is what the MOVE receives.
        server.enqueue(MockResponse().setResponseCode(405))
        val url = startHttps()
        val account = AccountDraft("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, url)
        val event = CalendarEvent(
            uid = "s1", calendarId = url, title = "Serie", description = "", location = "",
            startEpochMillis = 0L, endEpochMillis = 3_600_000L, timeZoneId = "UTC", organizer = "", attendees = emptyList(),
            sequence = 0, resourceId = url + "s1.ics", etag = "\"1\"",
        )
        // SHA-256 over exactly the body the first response serves.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(body.toByteArray())

        assertFailsWith<CalDavSeriesMoveUnsupported> {
            // The target collection /other/ lies on the same server as the source.
            JvmAccountCalendarEventReader().moveSeries(account, CalendarCollection(server.url("/other/").toString(), "Ziel"), event, fingerprint, null)
        }
        // The first recorded request, answered with the calendar body, is discarded so the next
        // one can be checked as the refused MOVE.
        server.takeRequest()
        assertEquals("MOVE", server.takeRequest().method)
    }
}
