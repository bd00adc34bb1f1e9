package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import java.io.File
import java.security.KeyStore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** Job 17: the week grid's events come from a CalDAV calendar-query over https. */
class CalDavCalendarReadTest {
    private val server = MockWebServer()

    @AfterTest
    fun stop() = server.shutdown()

    @Test
    fun loadsTheEventsOfACalDavCalendar() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // The program sets no trust rules of its own, so the JVM's trust store gets the test CA.
        val trust = File.createTempFile("caldav-trust", ".p12").apply { deleteOnExit() }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("test", certificate.certificate)
            trust.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:e1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260316T090000Z\r\nDTEND:20260316T100000Z\r\n" +
            "SUMMARY:Planung\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"
        server.enqueue(MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml").setBody(
            "<d:multistatus xmlns:d=\"DAV:\" xmlns:c=\"urn:ietf:params:xml:ns:caldav\"><d:response>" +
                "<d:href>/cal/e1.ics</d:href><d:propstat><d:prop><d:getetag>\"1\"</d:getetag>" +
                "<c:calendar-data>$ics</c:calendar-data></d:prop><d:status>HTTP/1.1 200 OK</d:status>" +
                "</d:propstat></d:response></d:multistatus>",
        ))
        server.start()
        val url = server.url("/cal/").toString()
        val settings = ConnectionSettings("me@localhost", "me", "pw", "localhost", 993, "localhost", 465, url)

        val events = loadCalDavEventsForCoordinator(
            settings, CalendarCollection(url, "Kalender"), 1_773_446_400_000L, 1_774_051_200_000L,
        )

        assertEquals(listOf("Planung"), events.map { it.title })
        assertEquals(url, events.single().calendarId)
        assertEquals("REPORT", server.takeRequest().method)
    }
}
