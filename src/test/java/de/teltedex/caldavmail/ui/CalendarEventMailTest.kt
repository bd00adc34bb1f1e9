/*
 * Checks that calendar actions send the right iCalendar mail and make the right CalDAV requests,
 * end to end. A GreenMail server with IMAPS and SMTPS is started once for the class. It uses a
 * self-signed certificate made on the spot, which the JVM is told to trust through system
 * properties, and each test starts with empty mailboxes. Mail checks wait for delivery and then
 * search the whole raw message for its METHOD and UID lines. Tests that touch CalDAV start their
 * own HTTPS MockWebServer with the same certificate and queue the replies the code should get.
 * They then check the recorded method, path and If-Match header, and the event store, which is
 * backed by an in-memory map.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventOrigin
import de.teltedex.caldavmail.domain.InvitationAnswer
import de.teltedex.caldavmail.domain.EncryptedCalendarEventStore
import de.teltedex.caldavmail.domain.JvmAccountCalendarEventReader
import de.teltedex.caldavmail.domain.SecureTextStorage
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.CalendarShowAs
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import de.teltedex.caldavmail.domain.defaultMailDraftRepository
import de.teltedex.caldavmail.domain.defaultMessageSender
import kotlinx.coroutines.runBlocking
import de.teltedex.caldavmail.domain.MorgaLanguage
import kotlinx.coroutines.coroutineScope
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.defaultDeviceCalendarGateway
import de.teltedex.caldavmail.domain.EncryptedCalendarMutationQueue
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.util.concurrent.TimeUnit
import java.security.KeyStore
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** Invitation answers, new time proposals and invitations for own events against GreenMail over SMTPS (a local invitation answered, a counterproposal, an invitation from the editor); the grid's Delete path and its move with the update mail. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CalendarEventMailTest {
    private lateinit var mail: GreenMail
    /**
     * Built only after the server has started, because the IMAPS and SMTPS ports are not known
     * before then.
     */
    private lateinit var me: AccountDraft
    /**
     * One self-signed certificate for the name localhost, used for three things: GreenMail's key
     * store, every MockWebServer's TLS, and the trust store.
     */
    private val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

    /**
     * Makes a PKCS12 key store and a PKCS12 trust store from the held certificate and points the
     * JVM and GreenMail at them before any server starts.
     */
    @BeforeAll
    fun start() {
        val dir = kotlin.io.path.createTempDirectory("event-mail-tls").toFile()
        // Local helper that creates an empty key store, lets the block add entries, writes the
        // store to the file with the shared password and returns the file.
        fun store(file: File, fill: KeyStore.() -> Unit) = file.also {
            // load(null, null) starts an empty key store; without it, setKeyEntry and
            // setCertificateEntry throw because the store is not initialized.
            KeyStore.getInstance("PKCS12").apply { load(null, null); fill(); it.outputStream().use { out -> store(out, "changeit".toCharArray()) } }
        }
        // The server side holds the private key with the certificate as its one-element chain,
        // under the alias localhost.
        val keys = store(File(dir, "server.p12")) { setKeyEntry("localhost", held.keyPair.private, "changeit".toCharArray(), arrayOf(held.certificate)) }
        // The trust side holds only the certificate, so a client that trusts this store accepts
        // both servers that present it.
        val trust = store(File(dir, "trust.p12")) { setCertificateEntry("localhost", held.certificate) }
        // These JSSE properties name the default trust store; they must be set before the default
        // SSL context is first built in this JVM, or they are ignored.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // Set before GreenMail is constructed, so its IMAPS and SMTPS endpoints present the held
        // certificate.
        System.setProperty("greenmail.tls.keystore.file", keys.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        // Port 0 lets the system pick free ports; the real ones are read back from mail.imaps and
        // mail.smtps.
        mail = GreenMail(arrayOf(ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS), ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS)))
        mail.start()
        // Two mailboxes: the account under test sends as me, and boss is the other party whose
        // inbox the tests read.
        mail.setUser("me@localhost", "me", "secret")
        mail.setUser("boss@localhost", "boss", "secret")
        me = AccountDraft("me@localhost", "me", "secret", "localhost", mail.imaps.port, "localhost", mail.smtps.port, "")
    }

    @AfterAll
    fun stop() = mail.stop()

    /**
     * waitForIncomingEmail counts every message received so far, so purging before each test makes
     * a count of 1 mean this test's first message.
     */
    @BeforeEach
    fun clean() = mail.purgeEmailFromAllMailboxes()

    /** The store keeps a calendar's events under its `AccountCalendarOption` id. */
    private fun sourceId(calendar: CalendarCollection) = AccountCalendarOption(me.accountKey(), calendar).id

    /**
     * Map-backed storage; read returns null for a name never written. Each call makes a separate
     * map, so two stores share data only when given the same instance.
     */
    private fun memoryStorage() = object : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * Keeps the messages that list the exact address among all recipients, which also covers Cc;
     * the comparison is on the address string as written.
     */
    private fun received(to: String) = mail.receivedMessages.filter { m -> m.allRecipients.any { it.toString() == to } }

    @Test
    fun editorInvitationReachesTheAttendee() = runBlocking {
        // Organized by me with me and boss attending, sequence 0, one hour long (the two instants
        // differ by 3_600_000 ms).
        val saved = CalendarEvent(
            "ev-1", "https://localhost/cal/", "Planung", "", "Raum 1", 1_789_000_000_000L, 1_789_003_600_000L, "Europe/Berlin",
            "me@localhost", listOf("me@localhost", "boss@localhost"), 0,
        )
        // sendInvitation is true and updateNotification is NONE, so the saved event goes out as a
        // first invitation, not as an update.
        val edit = CalendarEventEdit(
            saved.title, "", saved.location, saved.startEpochMillis, saved.endEpochMillis, saved.calendarId, null, CalendarShowAs.BUSY,
            null, null, saved.attendees, emptySet(), emptyList(), false, null, "Europe/Berlin", "me@localhost",
            sendInvitation = true, updateNotification = CalendarUpdateNotification.NONE, notificationComment = "",
        )
        val notices = mutableStateOf<Set<String>>(emptySet())
        val draft = CalendarEventDraft(saved.startEpochMillis, saved.endEpochMillis, saved.calendarId)

        // The string argument is the text used when no account is found; notices collects what the
        // call reports.
        sendSavedEventMail(edit, draft, saved, me, "kein Konto", defaultMessageSender(), notices)

        assertTrue(mail.waitForIncomingEmail(5_000, 1))
        // single() fails the test if boss got no message or more than one.
        val invitation = GreenMailUtil.getWholeMessage(received("boss@localhost").single())
        // The invitation must be a REQUEST carrying the saved event's uid.
        assertTrue("METHOD:REQUEST" in invitation && "UID:ev-1" in invitation)
        // The organizer does not invite itself.
        assertTrue(received("me@localhost").isEmpty())
    }

    /** An invitation the reader filed into the local MOrga calendar is answered from the calendar; the organizer gets the REPLY. */
    @Test
    fun localInvitationAnswerReachesTheOrganizer() = runBlocking {
        // A local event whose organizer is boss and whose only attendee is me, so the reply must
        // go to boss.
        val filed = CalendarEvent(
            "inv-3", "@morga.local", "Quartal", "", "", 1_789_000_000_000L, 1_789_003_600_000L, "UTC",
            "boss@localhost", listOf("me@localhost"), 0, origin = CalendarEventOrigin.MORGA_LOCAL,
        )
        // The reply is built first with an empty comment and then handed to respondToEventMail,
        // which sends it.
        val reply = defaultMessageSender().prepareCalendarReply(me, filed, InvitationAnswer.ACCEPTED, "")
        respondToEventMail(reply, me, defaultMessageSender(), mutableStateOf(emptySet()))

        assertTrue(mail.waitForIncomingEmail(5_000, 1))
        val answer = GreenMailUtil.getWholeMessage(received("boss@localhost").single())
        // The REPLY must carry the invitation's uid and the ACCEPTED answer.
        assertTrue("METHOD:REPLY" in answer && "UID:inv-3" in answer && "ACCEPTED" in answer)
    }

    /** From the reader's preview: "Neue Zeit vorschlagen" in the enlarged week view, the times typed and dragged, "Vorschlag senden". */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun proposalMailsACounterToTheOrganizer() = runComposeUiTest {
        // Boss's REQUEST with me as a NEEDS-ACTION attendee; the raw calendar describes the same
        // one-hour slot as the two epoch values.
        val invitation = CalendarInvitationDetails(
            "REQUEST", "inv-2", 0, "Abstimmung", "", "", "boss@localhost", listOf("me@localhost"),
            1_788_955_200_000L, 1_788_958_800_000L, "UTC", "", "", "", true,
            rawCalendar = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nMETHOD:REQUEST\r\nBEGIN:VEVENT\r\nUID:inv-2\r\n" +
                "DTSTAMP:20260301T080000Z\r\nDTSTART:20260909T120000Z\r\nDTEND:20260909T130000Z\r\nSUMMARY:Abstimmung\r\n" +
                "ORGANIZER:mailto:boss@localhost\r\nATTENDEE;PARTSTAT=NEEDS-ACTION:mailto:me@localhost\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
        )
        setContent {
            CompositionLocalProvider(LocalCalendarMailAccess provides true) {
                // The loader lambda answers at once with ready data, and the other callbacks do
                // nothing, so the preview depends only on the invitation.
                InvitationCalendarPreview(invitation, MailPreferences(), true, me, { _, _ -> }, { _, _ -> InvitationPreviewData(ready = true) }) {}
            }
        }
        // The plan of the invitation is made off the main thread.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Kalendervorschau öffnen").fetchSemanticsNodes().isNotEmpty() }
        // Opens the enlarged week view, where the proposal can be made.
        onNodeWithText("Kalendervorschau öffnen").performClick()
        onNodeWithText("Neue Zeit vorschlagen").performClick()
        // Matching both the label and a set-text action picks the editable field, not a plain
        // label that has the same text.
        onNode(hasText("Startzeit") and hasSetTextAction()).performTextReplacement("15:00")
        onNode(hasText("Endzeit") and hasSetTextAction()).performTextReplacement("16:00")
        // Selected with a click, the proposal is dragged two hours (48 px an hour) later in the week view.
        onNodeWithText("15:00 – 16:00").performClick()
        // Advances the test clock a second between the selecting click and the drag, so the two
        // gestures stay apart.
        mainClock.advanceTimeBy(1_000)
        // Two moves of 48 px each add 96 px, which at 48 px an hour is two hours: 15:00 becomes
        // 17:00.
        onNodeWithText("15:00 – 16:00").performMouseInput { moveTo(center); press(); moveBy(Offset(0f, 48f), 50); moveBy(Offset(0f, 48f), 50); release() }
        // The drag writes back into the text fields, so the start field must now read 17:00.
        onNode(hasText("Startzeit") and hasSetTextAction()).assert(hasText("17:00"))
        onNodeWithText("Vorschlag senden").performClick()

        // A longer timeout than the other tests, because sending starts from the UI.
        assertTrue(mail.waitForIncomingEmail(10_000, 1))
        // Among boss's messages, picks the one that mentions inv-2; single() fails if there is
        // none or more than one.
        val counter = GreenMailUtil.getWholeMessage(received("boss@localhost").single { "inv-2" in GreenMailUtil.getWholeMessage(it) })
        assertTrue("METHOD:COUNTER" in counter)
        // The notice must still be on screen after the send.
        onNodeWithText("Der Vorschlag wird gesendet.").assertExists()
    }

    @Test
    fun deleteKeyRemovesTheSelectedEventOnTheServerAndInTheStore() = runBlocking {
        // Serves HTTPS with the held certificate, which the trust store already accepts; false
        // means it does not act as a tunnel proxy.
        val dav = MockWebServer()
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // Exactly one reply, 204, is queued, for the single DELETE this test expects.
        dav.enqueue(MockResponse().setResponseCode(204))
        dav.start()
        try {
            // The calendar URL comes from the mock server, so the calendar's source id is derived
            // from that URL.
            val calendar = CalendarCollection(dav.url("/cal/").toString(), "Kalender")
            // The event's resource URL and quoted ETag are what the DELETE request must use.
            val event = CalendarEvent(
                "del-1", sourceId(calendar), "Weg", "", "", 1_789_000_000_000L, 1_789_003_600_000L, "UTC", "", emptyList(), 0,
                resourceId = dav.url("/cal/del-1.ics").toString(), etag = "\"7\"",
            )
            val store = EncryptedCalendarEventStore(memoryStorage())
            store.upsert(sourceId(calendar), calendar.displayName, event, false, false)
            // The event is selected first, so the test can check that deleting it clears the
            // selection.
            val grid = CalendarGridEditing().apply { select(event) }

            deleteGridEvent(event, false, grid, listOf(me to calendar), store, JvmAccountCalendarEventReader())

            // takeRequest blocks until the next request arrives.
            val request = dav.takeRequest()
            assertEquals("DELETE" to "/cal/del-1.ics", request.method to request.path)
            // The stored ETag is sent as If-Match, so the server removes the resource only if it
            // has not changed since.
            assertEquals("\"7\"", request.getHeader("If-Match"))
            // Loading every instant from 0 to Long.MAX_VALUE for the calendar's id finds nothing,
            // so the local copy is gone too.
            assertTrue(store.load(setOf(sourceId(calendar)), 0L, Long.MAX_VALUE, false).isEmpty())
            assertEquals(null, grid.selection)
        } finally {
            dav.shutdown()
        }
    }

    @Test
    fun deletingAnOrganizedEventMailsTheCancellationThroughTheOutbox() = runBlocking {
        val dav = MockWebServer()
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        dav.enqueue(MockResponse().setResponseCode(204))
        dav.start()
        try {
            val calendar = CalendarCollection(dav.url("/cal/").toString(), "Kalender")
            val event = CalendarEvent(
                "can-1", sourceId(calendar), "Absprache", "", "", 1_789_000_000_000L, 1_789_003_600_000L, "UTC",
                "me@localhost", listOf("me@localhost", "boss@localhost"), 0, resourceId = dav.url("/cal/can-1.ics").toString(), etag = "\"3\"",
            )
            // The store and the outbox share one storage, as they would in the app.
            val storage = memoryStorage()
            val store = EncryptedCalendarEventStore(storage)
            store.upsert(sourceId(calendar), calendar.displayName, event, false, false)
            // The outbox's trailing callback does nothing here.
            val outbox = MailOutbox(storage, defaultMailDraftRepository()) { _, _ -> }

            // Yields the sending account and a cancellation draft, or null; checkNotNull fails the
            // test if an event organized by me with another attendee gets no draft.
            val (account, draft) = checkNotNull(gridCancellationDraft(event, listOf(me), defaultMessageSender()))
            // The compose window's send reads the link back before it queues the mail.
            assertEquals("can-1", draft.calendarCancellationTarget()?.uid)
            // The block that deletes the event is handed to the outbox together with the queued
            // cancellation.
            outbox.enqueueCalendarCancellation(draft, account) {
                deleteGridEvent(event, false, CalendarGridEditing(), listOf(me to calendar), store, JvmAccountCalendarEventReader())
            }
            outbox.send(draft.id, account, defaultMessageSender())

            // The server deletion must have happened, whatever else sending did.
            assertEquals("DELETE", dav.takeRequest().method)
            assertTrue(mail.waitForIncomingEmail(5_000, 1))
            val cancellation = GreenMailUtil.getWholeMessage(received("boss@localhost").single())
            // The CANCEL reaches boss with the event's uid.
            assertTrue("METHOD:CANCEL" in cancellation && "UID:can-1" in cancellation)
        } finally {
            dav.shutdown()
        }
    }

    /** The editor's Delete of an organized event with attendees: removed through the queue, synced to the server, the cancellation mailed. */
    @Test
    fun editorDeleteOfAnOrganizedEventMailsTheCancellation() = runBlocking {
        val dav = MockWebServer()
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        dav.enqueue(MockResponse().setResponseCode(204))
        dav.start()
        try {
            val calendar = CalendarCollection(dav.url("/cal/").toString(), "Kalender")
            // The store keys the event under this option's id, and runDeleteEvent gets the same
            // option.
            val option = AccountCalendarOption(me.accountKey(), calendar)
            val event = CalendarEvent(
                "ed-1", option.id, "Abstimmung", "", "", 1_789_000_000_000L, 1_789_003_600_000L, "UTC",
                "me@localhost", listOf("me@localhost", "boss@localhost"), 0, resourceId = dav.url("/cal/ed-1.ics").toString(), etag = "\"4\"",
            )
            val store = EncryptedCalendarEventStore(memoryStorage())
            store.upsert(option.id, calendar.displayName, event, false, false)
            val cancellations = CalendarCancellationState()
            val team = TeamCalendarReadState()

            // coroutineScope returns only when every child launched on this scope has finished, so
            // the work runDeleteEvent starts on it completes before the checks.
            coroutineScope {
                runDeleteEvent(
                    {}, listOf(me), "kein Konto", event, false, defaultMorgaCloudController(), TeamCalendarWorkspace(team, {}, {}, {}), option,
                    this, defaultMessageSender(), "", emptySet(), team, defaultDeviceCalendarGateway(), EncryptedCalendarMutationQueue(memoryStorage()),
                    store, MailPreferences(), JvmAccountCalendarEventReader(), cancellations, MorgaI18n(MorgaLanguage.GERMAN),
                )
            }

            // takeRequest with a timeout returns null if nothing arrives within 5 seconds, so the
            // comparison fails instead of hanging.
            assertEquals("DELETE" to "/cal/ed-1.ics", dav.takeRequest(5, TimeUnit.SECONDS)?.let { it.method to it.path })
            // The store holds nothing for the option, and no cancellation message is left in the
            // state.
            assertTrue(store.load(setOf(option.id), 0L, Long.MAX_VALUE, false).isEmpty() && cancellations.messages.isEmpty())
            assertTrue(mail.waitForIncomingEmail(5_000, 1))
            val cancellation = GreenMailUtil.getWholeMessage(received("boss@localhost").single())
            // The event had sequence 0; the cancellation carries SEQUENCE:1, one higher.
            assertTrue("METHOD:CANCEL" in cancellation && "UID:ed-1" in cancellation && "SEQUENCE:1" in cancellation)
        } finally {
            dav.shutdown()
        }
    }

    @Test
    fun gridMoveOfAnOrganizedEventIsCancelledOrSavedWithTheUpdateMail() = runBlocking {
        val dav = MockWebServer()
        dav.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        // No reply is queued yet; the CANCEL choice must not send any request, which requestCount
        // checks.
        dav.start()
        try {
            val calendar = CalendarCollection(dav.url("/cal/").toString(), "Kalender")
            val event = CalendarEvent(
                "mv-1", sourceId(calendar), "Planung", "", "", 1_789_000_000_000L, 1_789_003_600_000L, "UTC",
                "me@localhost", listOf("me@localhost", "boss@localhost"), 0, resourceId = dav.url("/cal/mv-1.ics").toString(), etag = "\"1\"",
            )
            // Only an event the user organizes with other attendees asks.
            assertEquals(me to listOf("boss@localhost"), event.gridUpdateRecipients(listOf(me)))
            // When someone else organizes the event, no update is asked for.
            assertEquals(null, event.copy(organizer = "boss@localhost").gridUpdateRecipients(listOf(me)))
            // Both ends move one hour (3_600_000 ms) later, so the length stays one hour.
            val moved = event.copy(startEpochMillis = event.startEpochMillis + 3_600_000L, endEpochMillis = event.endEpochMillis + 3_600_000L)
            val grid = CalendarGridEditing().apply { select(event) }
            val store = EncryptedCalendarEventStore(memoryStorage())
            val notices = mutableStateOf<Set<String>>(emptySet())
            val mailError = mutableStateOf<String?>(null)
            // One helper runs the drop with either choice and the same state objects; it returns
            // the saved event or null.
            suspend fun drop(choice: CalendarGridUpdateChoice) = saveGridDrop(
                choice, event, moved, grid, listOf(me to calendar), store, JvmAccountCalendarEventReader(), listOf(me),
                defaultMessageSender(), notices, mailError, "nicht gesendet",
            )

            // Cancelling returns null and puts the selection's proposed event back to the
            // original, without touching the server.
            assertEquals(null, drop(CalendarGridUpdateChoice.CANCEL))
            assertEquals(event, grid.selection?.proposed)
            assertEquals(0, dav.requestCount)

            // Reply to the GET that reads the current resource; its ETag matches the event's, so
            // the following write can go ahead.
            dav.enqueue(MockResponse().setHeader("ETag", "\"1\"").setBody(
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\nBEGIN:VEVENT\r\nUID:mv-1\r\nDTSTAMP:20260301T080000Z\r\n" +
                    "DTSTART:20260910T002640Z\r\nDTEND:20260910T012640Z\r\nSUMMARY:Planung\r\nORGANIZER:mailto:me@localhost\r\n" +
                    "ATTENDEE:mailto:me@localhost\r\nATTENDEE:mailto:boss@localhost\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n",
            ))
            // Reply to the PUT, with the new ETag.
            dav.enqueue(MockResponse().setResponseCode(204).setHeader("ETag", "\"2\""))
            val saved = checkNotNull(drop(CalendarGridUpdateChoice.SEND_UPDATE))

            // The resource is read before it is written, in that order.
            assertEquals(listOf("GET", "PUT"), listOf(dav.takeRequest().method, dav.takeRequest().method))
            assertEquals(moved.startEpochMillis, saved.startEpochMillis)
            // mailError stays null when the update mail was sent.
            assertEquals(null, mailError.value)
            assertTrue(mail.waitForIncomingEmail(5_000, 1))
            val update = GreenMailUtil.getWholeMessage(received("boss@localhost").single())
            // The update goes out as a REQUEST with the same uid and the update wording in its
            // text.
            assertTrue("METHOD:REQUEST" in update && "UID:mv-1" in update && "Aktualisierung" in update)
        } finally {
            dav.shutdown()
        }
    }
}
