/*
 * Answers a calendar invitation end to end against two local servers: an HTTPS MockWebServer
 * standing in for CalDAV and GreenMail on IMAPS and SMTPS. Both present one certificate made in
 * the test, and the JVM trusts it through system properties. Those properties must be set before
 * either server starts or any TLS client connects. The test delivers a METHOD:REQUEST mail to the
 * user's inbox, reads the inbox to get the message id and UID validity, then accepts the
 * invitation through defaultInvitationResponder. It checks both effects of accepting: a PUT of the
 * event carrying PARTSTAT=ACCEPTED to the calendar URL, and a REPLY mail reaching the organizer.
 */
package de.teltedex.caldavmail.domain

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.ServerSetup
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeMessage
import java.io.File
import java.security.KeyStore
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** An invitation in the inbox is accepted: stored in the CalDAV calendar, REPLY mailed to the organizer. */
class InvitationAnswerTest {
    private val dav = MockWebServer()
    private lateinit var mail: GreenMail

    @AfterTest
    fun stop() { dav.shutdown(); mail.stop() }

    @Test
    fun acceptingStoresTheEventAndMailsTheReply() = runBlocking<Unit> {
        // One certificate for localhost serves CalDAV and IMAPS/SMTPS; the JVM trusts it.
        val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val dir = kotlin.io.path.createTempDirectory("invitation-tls").toFile()
        // Local helper: makes an empty PKCS12 store, lets the caller fill it, and writes it to the
        // file under the shared store password.
        fun store(file: File, fill: KeyStore.() -> Unit) = KeyStore.getInstance("PKCS12").apply {
            load(null, null); fill(); file.outputStream().use { store(it, "changeit".toCharArray()) }
        }
        // The key store holds the private key and certificate under the alias localhost; GreenMail
        // reads it for its TLS listeners.
        val keys = File(dir, "server.p12").also { store(it) { setKeyEntry("localhost", held.keyPair.private, "changeit".toCharArray(), arrayOf(held.certificate)) } }
        // The trust store holds only the certificate, which is enough for the JVM's clients to
        // accept both servers.
        val trust = File(dir, "trust.p12").also { store(it) { setCertificateEntry("localhost", held.certificate) } }
        // The JVM's default SSL context reads these when it is first built, so they have to come
        // before any TLS connection in this run.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("greenmail.tls.keystore.file", keys.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        // Serves CalDAV over TLS with the same held certificate, so one trust entry covers every
        // server in the test.
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // Searches (REPORT) find nothing yet; the answered event is created with PUT.
        dav.dispatcher = object : Dispatcher() {
            // PUT answers 201 Created; every other method gets 207 with an empty multistatus, so
            // any lookup finds no existing event.
            override fun dispatch(request: RecordedRequest) = if (request.method == "PUT") MockResponse().setResponseCode(201)
                else MockResponse().setResponseCode(207).setBody("<d:multistatus xmlns:d=\"DAV:\"/>")
        }
        dav.start()
        // Port 0 lets GreenMail pick free ports; they are read back from mail.imaps.port and
        // mail.smtps.port when the account is built.
        mail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS), ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)))
        mail.start()
        // The user handle is kept so the invitation can be placed straight into the inbox; the
        // organizer's account exists so the reply has a mailbox to land in.
        val me = mail.setUser("me@localhost", "me", "secret")
        mail.setUser("boss@localhost", "boss", "secret")
        // The UID inv-1 decides where the answered event goes; the PUT is later expected at
        // /cal/inv-1.ics.
        val ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:inv-1\r\n" +
            "DTSTAMP:20260301T080000Z\r\nDTSTART:20260316T090000Z\r\nDTEND:20260316T100000Z\r\nSUMMARY:Planung\r\n" +
            "ORGANIZER:mailto:boss@localhost\r\nATTENDEE;PARTSTAT=NEEDS-ACTION;RSVP=TRUE:mailto:me@localhost\r\n" +
            "END:VEVENT\r\nEND:VCALENDAR\r\n"
        me.deliver(MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress("boss@localhost")); setRecipients(jakarta.mail.Message.RecipientType.TO, "me@localhost")
            subject = "Einladung: Planung"; setContent(ics, "text/calendar; charset=UTF-8; method=REQUEST"); saveChanges()
        })
        // The hosts are "localhost", which matches the certificate's subject alternative name,
        // even though the servers listen on 127.0.0.1.
        val account = AccountDraft(
            "me@localhost", "me", "secret", "localhost", mail.imaps.port, "localhost", mail.smtps.port,
            dav.url("/cal/").toString(), "me", "secret",
        )
        // The inbox snapshot supplies the message id and UID validity that the responder needs to
        // find the invitation again.
        val inbox = JvmAccountMailboxReader().load(account, 50, "INBOX", null)

        // KEEP_IN_INBOX leaves the answered invitation in place, and the empty string sends the
        // reply without a comment.
        val result = defaultInvitationResponder().respond(
            account, "INBOX", inbox.messages.single().id, inbox.uidValidity, InvitationAnswer.ACCEPTED, "",
            MailPreferences(processedInvitationDestination = ProcessedInvitationDestination.KEEP_IN_INBOX),
        )

        assertEquals(InvitationAnswer.ACCEPTED, result.answer)
        // takeRequest returns null after a second without a request, which ends the sequence;
        // first then throws if no PUT came in.
        val put = generateSequence { dav.takeRequest(1, java.util.concurrent.TimeUnit.SECONDS) }.first { it.method == "PUT" }
        assertEquals("/cal/inv-1.ics", put.path)
        assertTrue(put.body.readUtf8().contains("PARTSTAT=ACCEPTED"))
        // The reply is picked out by its recipient instead of assuming it is the only message
        // received.
        assertTrue(mail.waitForIncomingEmail(5_000, 2))
        val reply = mail.receivedMessages.single { it.allRecipients.any { to -> to.toString() == "boss@localhost" } }
        // The whole raw MIME of the reply is written out so METHOD:REPLY is found wherever it
        // sits.
        assertTrue(java.io.ByteArrayOutputStream().also { reply.writeTo(it) }.toString().contains("METHOD:REPLY"))
    }
}
