/*
 * Runs the account's mail services against one GreenMail instance with IMAPS and SMTPS on free
 * ports of 127.0.0.1. Every test in the class shares that instance through the per-class
 * lifecycle. start() makes a key pair valid for two days with the JDK's keytool and trusts it
 * through JVM properties. It then starts the servers, adds two users, and creates Drafts, Sent and
 * Trash through the app's folder manager. clean() empties the mailboxes before each test.
 * Protocol-level tests call the Jvm readers, executors and outbox directly. The Compose tests save
 * the account into the default stores and drive the whole app window, and each one removes the
 * account again in a finally block.
 */
package de.teltedex.caldavmail.domain

import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.ui.moveBatch
import jakarta.mail.Message
import jakarta.mail.Session
import jakarta.mail.internet.InternetAddress
import jakarta.mail.internet.MimeBodyPart
import jakarta.mail.internet.MimeMessage
import jakarta.mail.internet.MimeMultipart
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.TestInstance
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/**
 * The mail jobs against GreenMail over IMAPS and SMTPS on 127.0.0.1, with a certificate for
 * 127.0.0.1/localhost that this JVM trusts (made with keytool before the first TLS use).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MailServerTest {
    /**
     * Assigned in start(), which the per-class lifecycle runs once before any test.
     */
    private lateinit var greenMail: GreenMail
    private lateinit var account: AccountDraft

    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    @BeforeAll
    fun start() {
        // Key store, exported certificate and trust store all go into one temporary folder made
        // for this run.
        val dir = Files.createTempDirectory("morga-mail-tls").toFile()
        val keystore = File(dir, "server.p12")
        val cert = File(dir, "server.crt")
        val trust = File(dir, "trust.p12")
        // keytool is taken from the running JDK, so the tool matches the JVM that will read the
        // stores.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // check throws IllegalStateException when keytool exits with a non-zero status; inheritIO
        // shows keytool's output in the test log.
        fun run(vararg args: String) = check(ProcessBuilder(keytool, *args).inheritIO().start().waitFor() == 0)
        run("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-keystore", keystore.path,
            "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
        // The certificate is exported and imported into a separate trust store, so clients trust
        // it without seeing the private key.
        run("-exportcert", "-alias", "localhost", "-keystore", keystore.path, "-storepass", "changeit", "-file", cert.path)
        run("-importcert", "-noprompt", "-alias", "localhost", "-file", cert.path, "-keystore", trust.path,
            "-storetype", "PKCS12", "-storepass", "changeit")
        // These must be set before the first TLS connection in the JVM, which is why start() does
        // this before GreenMail starts.
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        System.setProperty("greenmail.tls.keystore.file", keystore.path)
        System.setProperty("greenmail.tls.keystore.password", "changeit")
        // Port 0 lets GreenMail choose free ports; the account reads them back from
        // greenMail.imaps.port and greenMail.smtps.port.
        greenMail = GreenMail(
            arrayOf(
                ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS),
            ),
        )
        greenMail.start()
        greenMail.setUser("me@localhost", "me", "secret")
        greenMail.setUser("you@localhost", "you", "secret")
        account = AccountDraft(
            "me@localhost", "me", "secret", "localhost", greenMail.imaps.port, "localhost", greenMail.smtps.port, "",
        )
        runBlocking {
            // These folders have to exist before the tests that save drafts, list sent mail or
            // delete and undo.
            listOf("Drafts", "Sent", "Trash").forEach {
                defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = it))
            }
        }
    }

    @AfterAll
    fun stop() = greenMail.stop()

    @BeforeEach
    fun clean() = greenMail.purgeEmailFromAllMailboxes()

    /**
     * Places a message straight into the user's mailbox without going through SMTP; html switches
     * the text subtype, and an attachment turns the body into a multipart.
     */
    private fun deliver(subject: String, body: String = "Hallo", attachment: ByteArray? = null, html: Boolean = false) {
        val message = MimeMessage(Session.getInstance(java.util.Properties()))
        message.setFrom(InternetAddress("you@localhost", "You"))
        message.setRecipient(Message.RecipientType.TO, InternetAddress("me@localhost"))
        message.subject = subject
        if (attachment == null) {
            message.setText(body, "utf-8", if (html) "html" else "plain")
        } else {
            val text = MimeBodyPart().apply { setText(body) }
            // The attachment gets a fixed name and a generic binary type, so tests can find it by
            // the name data.bin.
            val file = MimeBodyPart().apply { setContent(attachment, "application/octet-stream"); fileName = "data.bin" }
            message.setContent(MimeMultipart(text, file))
        }
        greenMail.userManager.getUserByEmail("me@localhost").deliver(message)
    }

    /**
     * Loads the inbox with the same arguments every test uses: 50 and no earlier snapshot.
     */
    private fun inbox(): MailboxSnapshot = runBlocking { JvmAccountMailboxReader().load(account, 50, "INBOX", null) }

    @Test
    fun readsTheInboxAndAMessage() = runBlocking {
        deliver("Erste Nachricht", "Inhalt eins")
        val snapshot = inbox()
        val message = snapshot.messages.single()
        assertEquals("Erste Nachricht", message.subject)
        assertTrue(snapshot.mailboxes.any { it.id.equals("INBOX", true) })
        // The snapshot's UID validity goes with the UID so the reader can tell whether the folder
        // still matches.
        val content = JvmAccountMessageContentReader().load(account, "INBOX", message.id, false, emptySet(), snapshot.uidValidity)
        assertTrue(content.text.contains("Inhalt eins"))
    }

    /** The reader opens a mail whose image provider the sender's mail may always load with its images. */
    @Test
    fun aMailOfATrustedImageProviderOpensWithItsImages() = runBlocking {
        // A plain HTTP server on a free local port serves one image that the mail's HTML points
        // to.
        val server = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress("127.0.0.1", 0), 0)
        // The decoded bytes are served as image/png with their exact length.
        val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        server.createContext("/a.png") { it.responseHeaders.add("Content-Type", "image/png"); it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        try {
            val html = "<p>Hallo</p><img src=\"http://127.0.0.1:${server.address.port}/a.png\">"
            deliver("Bilder", html, html = true)
            val snapshot = inbox()
            val message = snapshot.messages.single()
            // remoteImageProviders must find exactly one provider in the HTML; its domain is
            // trusted for this sender before the mail opens.
            defaultOfflineCache().trustImageProvider(account, "you@localhost", de.teltedex.caldavmail.ui.remoteImageProviders(html).single().domain)
            val mail = de.teltedex.caldavmail.ui.PreviewMail(message.id, "You", "Bilder", "", "", true, mailboxId = "INBOX", senderAddress = "you@localhost", uidValidity = snapshot.uidValidity)
            val content = androidx.compose.runtime.mutableStateOf<LoadedMessageContent?>(null)
            val identity = Any()
            val errors = mutableListOf<String>()
            // Errors reported by the loader are collected, and the test expects none.
            de.teltedex.caldavmail.ui.ReaderImages(account, mail, content, this, identity, androidx.compose.runtime.mutableStateOf(identity)) { errors += it }
                .loadContent(this, de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN))
            assertEquals(emptyList(), errors)
            // The HTML is expected to hold the app's local image path, which is what this test
            // takes as the images having been loaded.
            assertTrue("mail.invalid/_morga_image/" in content.value!!.html)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun composedMailIsQueuedSentAndArrives() = runBlocking {
        // The outbox here uses the real draft repository against GreenMail, while storage stays in
        // memory.
        val outbox = MailOutbox(MemoryStorage(), JvmMailDraftRepository()) { _, _ -> }
        val id = outbox.enqueueCurrentDraft {
            MailDraft(accountKey = account.accountKey(), to = "you@localhost", subject = "Gesendet", body = "Text")
        }
        outbox.send(id, account, JvmAccountMessageSender())
        // After a successful send the account's outbox lists nothing.
        assertEquals(emptyList(), outbox.list(account.accountKey()).map { it.state })
        assertTrue(greenMail.waitForIncomingEmail(5_000, 1))
        // The message is picked by its To address, so other received messages do not disturb the
        // check.
        val received = greenMail.receivedMessages.first { it.getRecipients(Message.RecipientType.TO)?.any { to -> to.toString() == "you@localhost" } == true }
        assertEquals("Gesendet", received.subject)
        assertTrue(GreenMailUtil.getBody(received).contains("Text"))
    }

    @Test
    fun draftIsSavedOnTheServerAndOpensAsNew() = runBlocking {
        val drafts = JvmMailDraftRepository()
        // save returns the draft with the server's UID, mailbox and UID validity, which load and
        // loadAsNew need to find it again.
        val saved = drafts.save(account, MailDraft(accountKey = account.accountKey(), to = "you@localhost", subject = "Entwurf", body = "Noch nicht fertig"))
        assertTrue(saved.remoteUid.isNotBlank())
        val opened = drafts.load(account, saved.remoteMailboxId, saved.remoteUid, saved.remoteUidValidity)
        assertEquals("you@localhost", opened.to.trim())
        // loadAsNew reads the same server copy as a fresh draft; its subject is kept.
        val asNew = drafts.loadAsNew(account, saved.remoteMailboxId, saved.remoteUid, saved.remoteUidValidity)
        assertEquals("Entwurf", asNew.subject)
    }

    @Test
    fun olderMailIsPagedInAndKeptAcrossARefresh() = runBlocking {
        // 60 mails are more than the 50 the first load asks for, so older mail has to be paged in.
        repeat(60) { deliver("Nr $it") }
        val reader = JvmAccountMailboxReader()
        val newest = inbox()
        // The oldest UID already held is the bound below which the older page is read.
        val before = assertNotNull(newest.oldestUidIn("INBOX"))
        // If the first page held 50 of the 60, this page brings the remaining 10 and reaches the
        // folder's start.
        val page = reader.loadOlder(account, "INBOX", newest.uidValidity, before, 50, false)
        assertTrue(page.reachedStart)
        val all = newest.appendOlderPage("INBOX", before, page)
        assertEquals(60, all.messages.size)
        // A refresh of the folder keeps the history that was paged in.
        assertEquals(60, reader.load(account, 50, "INBOX", all).withLoadedHistory(all, "INBOX").messages.size)
    }

    @Test
    fun aClosedDraftStandsInTheDraftsFolderAndLeavesItOnceSent() = runBlocking {
        val outbox = MailOutbox(MemoryStorage(), JvmMailDraftRepository()) { _, _ -> }
        val draft = MailDraft(accountKey = account.accountKey(), to = "you@localhost", subject = "Später", body = "Entwurf")
        // The server save runs in the background, so the test waits on the outbox's changes flow
        // instead of sleeping.
        outbox.storeDraftInBackground(account, draft)
        // Each change is mapped to the entry's server UID; the first non-blank UID means the draft
        // now sits on the server, and 10 seconds bound the wait.
        withTimeout(10_000) { outbox.changes.map { outbox.list(account.accountKey()).singleOrNull()?.draft?.remoteUid }.first { !it.isNullOrBlank() } }
        val drafts = JvmAccountMailboxReader()
        assertEquals(listOf("Später"), drafts.load(account, 50, "Drafts", null).messages.map { it.subject })
        // sendOutboxDraft returns null when the send went through, and the server copy then leaves
        // Drafts.
        assertEquals(null, de.teltedex.caldavmail.ui.sendOutboxDraft(outbox, draft.id, account, JvmAccountMessageSender()))
        assertTrue(drafts.load(account, 50, "Drafts", null).messages.isEmpty())
    }

    @Test
    fun moveAndDeleteCanBeUndone() = runBlocking {
        deliver("Verschieben")
        defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = "Archiv"))
        val executor = JvmAccountMessageActionExecutor()
        val snapshot = inbox()
        val uid = snapshot.messages.single().id
        // The move result carries a transferTarget, which undoTransfer needs to bring the mail
        // back into INBOX.
        val moved = executor.transfer(account, "INBOX", uid, "Archiv", true, snapshot.uidValidity)
        assertTrue(inbox().messages.isEmpty())
        executor.undoTransfer(account, assertNotNull(moved.transferTarget), "INBOX", snapshot.uidValidity, false)
        val back = inbox()
        assertEquals("Verschieben", back.messages.single().subject)
        // The delete swipe also returns a transferTarget, so it can be undone the same way as a
        // move.
        val deleted = executor.execute(account, "INBOX", back.messages.single().id, MailSwipeAction.DELETE, back.uidValidity)
        assertTrue(inbox().messages.isEmpty())
        executor.undoTransfer(account, assertNotNull(deleted.transferTarget), "INBOX", back.uidValidity, false)
        assertEquals(1, inbox().messages.size)
    }

    /** A mail moved away from the oldest place of a short folder leaves the list on the refresh, though the list shown still held it. */
    @Test
    fun theOldestMailMovedAwayLeavesTheRefreshedList() = runBlocking {
        listOf("Alt", "Neu").forEach { deliver(it) }
        defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = "Fort"))
        val shown = inbox()
        // UIDs are compared as numbers, so the oldest is the smallest UID and not the first
        // string.
        val oldest = shown.messages.minBy { it.id.toLong() }
        assertTrue(JvmAccountMessageActionExecutor().transfer(account, "INBOX", oldest.id, "Fort", true, shown.uidValidity).removed)
        // The refresh with the shown list as history must not bring the moved mail back, even
        // though that list still held it.
        assertEquals(listOf("Neu"), JvmAccountMailboxReader().load(account, 50, "INBOX", shown).withLoadedHistory(shown, "INBOX").messages.map { it.subject })
    }

    @Test
    fun folderIsCreatedAndListed() = runBlocking {
        defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = "Projekte"))
        assertTrue(JvmAccountMailboxReader().listFolders(account).any { it.id == "Projekte" })
    }

    @Test
    fun accountSearchFindsMessagesInEveryFolder() = runBlocking {
        deliver("Rechnung Mai")
        deliver("Urlaub")
        // The whole-account search matches only the subject that contains the query.
        val page = JvmAccountMailboxReader().searchAccount(account, "Rechnung")
        assertEquals(listOf("Rechnung Mai"), page.hits.map { it.message.subject })
    }

    @Test
    fun attachmentBytesAreRead() = runBlocking {
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        deliver("Anhang", attachment = bytes)
        val snapshot = inbox()
        val message = snapshot.messages.single()
        val reader = JvmAccountMessageContentReader()
        val content = reader.load(account, "INBOX", message.id, false, emptySet(), snapshot.uidValidity)
        val attachment = content.attachments.single { it.fileName == "data.bin" }
        // The attachment's bytes must come back unchanged, byte for byte.
        assertTrue(reader.readAttachment(account, "INBOX", message.id, attachment, snapshot.uidValidity).contentEquals(bytes))
    }

    @Test
    fun connectionTestPassesForGoodAndFailsForWrongPassword() = runBlocking {
        val tester = JvmAccountConnectionTester()
        assertTrue(tester.testMail(account, MailConnectionProtocol.IMAP).success)
        assertTrue(tester.testMail(account, MailConnectionProtocol.SMTP).success)
        // A wrong password makes the IMAP check report failure instead of throwing.
        assertFalse(tester.testMail(account.copy(password = "wrong"), MailConnectionProtocol.IMAP).success)
    }

    @Test
    fun readingAMessageOfAnotherUidValidityFails() {
        deliver("Alt")
        val snapshot = inbox()
        assertFailsWith<Exception> {
            runBlocking {
                // A UID validity one off from the folder's is treated as a different folder, so
                // loading the message throws.
                JvmAccountMessageContentReader().load(account, "INBOX", snapshot.messages.single().id, false, emptySet(), snapshot.uidValidity + 1)
            }
        }
    }

    @Test
    fun newMailIsReportedByTheInboxWatch() = runBlocking {
        val changed = kotlinx.coroutines.CompletableDeferred<Unit>()
        // The watch runs on the IO dispatcher and completes the deferred on its first emission.
        val watch = launch(kotlinx.coroutines.Dispatchers.IO) { observeInboxChanges(account).collect { changed.complete(Unit) } }
        // The pause gives the watch time to connect before the mail arrives, so the arrival is not
        // missed.
        kotlinx.coroutines.delay(2_000)
        deliver("Neu")
        // Up to 45 seconds are allowed for the watch to report the new mail.
        kotlinx.coroutines.withTimeout(45_000) { changed.await() }
        watch.cancel()
    }

    @Test
    fun accountTestChecksTheServersAndTheSaveTakesWhatWasFound() = runBlocking {
        // Both lambdas return null; with the account's empty last field the calendar check fails
        // while IMAP and SMTP pass.
        val result = testMailAccountConnections(account, defaultConnectionTester(), defaultCalendarDiscovery(), { null }, { null })
        assertTrue(result.imap.success && result.smtp.success)
        assertFalse(result.calendar.success)
        assertFalse(testMailAccountConnections(account.copy(password = "falsch"), defaultConnectionTester(), defaultCalendarDiscovery(), { null }, { null }).imap.success)
        // The save copies the found results into the account; with no address book checked,
        // checkedAddressBookOnSave stays null.
        val saved = account.withVerifiedMailServices(result)
        assertTrue(saved.mailServicesCheckedOnSave)
        assertEquals(null, saved.checkedAddressBookOnSave)
    }

    @Test
    fun aDraftOfTheDraftsFolderOpensForEditingUnlessTheSelectionMovedOn() = runBlocking {
        // This draft carries no accountKey and is saved through the default repository.
        val saved = defaultMailDraftRepository().save(account, MailDraft(to = "you@localhost", subject = "Entwurf", body = "Noch offen"))
        val mail = de.teltedex.caldavmail.ui.PreviewMail(saved.remoteUid, "", "Entwurf", "", "", false, mailboxId = saved.remoteMailboxId, uidValidity = saved.remoteUidValidity)
        val compose = androidx.compose.runtime.mutableStateOf<MailDraft?>(null)
        val error = androidx.compose.runtime.mutableStateOf<String?>(null)
        val folder = androidx.compose.runtime.mutableStateOf<Any>("Drafts")
        // The folder passed in ("x") is not the selected folder, so the load is dropped and
        // compose stays null.
        de.teltedex.caldavmail.ui.loadImapDraftForEdit(account, mail, "x", {}, folder, androidx.compose.runtime.mutableStateOf(mail.id), compose, error)
        assertEquals(null, compose.value)
        // With the selected folder passed in, the draft opens in compose with its subject and
        // recipient.
        de.teltedex.caldavmail.ui.loadImapDraftForEdit(account, mail, folder.value, {}, folder, androidx.compose.runtime.mutableStateOf(mail.id), compose, error)
        assertEquals("Entwurf" to "you@localhost", compose.value?.subject to compose.value?.to)
        assertEquals(null, error.value)
    }

    @Test
    fun outboxDraftRowIsSentAndARefusedMailGoesBackToEditing() = runBlocking {
        val outbox = MailOutbox(MemoryStorage(), JvmMailDraftRepository()) { _, _ -> }
        val sender = JvmAccountMessageSender()
        // "bad@@address" is refused when the mail is prepared, so the send leaves the entry
        // INVALID instead of removing it.
        val id = outbox.enqueueCurrentDraft { MailDraft(accountKey = account.accountKey(), to = "bad@@address", subject = "Zweiter Versuch", body = "Text") }
        outbox.send(id, account, sender)
        val refused = outbox.list(account.accountKey()).single()
        assertEquals(OutgoingMailState.INVALID, refused.state)
        // The row's Edit takes it back to the drafts; corrected there, its Send delivers it.
        de.teltedex.caldavmail.ui.editQueuedAction({}, outbox, id, account, refused)
        // The corrected copy keeps the same id, so staging it replaces the refused entry.
        outbox.stage(refused.draft.copy(to = "you@localhost"))
        assertEquals(null, de.teltedex.caldavmail.ui.sendOutboxDraft(outbox, id, account, sender))
        assertTrue(greenMail.waitForIncomingEmail(5_000, 1))
        // distinct collapses repeated entries of the same subject, so the check is that only this
        // subject reached the recipient, not how many copies are listed.
        assertEquals(listOf("Zweiter Versuch"), greenMail.receivedMessages.filter { it.getRecipients(Message.RecipientType.TO)?.any { to -> to.toString() == "you@localhost" } == true }.map { it.subject }.distinct())
    }

    @Test
    fun threeMailsDroppedOnAFolderMoveThereAndTheNextMailIsSelected() = runBlocking {
        listOf("Eins", "Zwei", "Drei", "Vier").forEach { deliver(it) }
        defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = "Ablage"))
        val snapshot = inbox()
        // Ids are sorted by numeric UID, so ids[0] is the oldest mail and ids[3] the one left
        // behind.
        val ids = snapshot.messages.sortedBy { it.id.toLong() }.map { it.id }
        val drag = de.teltedex.caldavmail.ui.MailDragState()
        val target = JvmAccountMailboxReader().listFolders(account).single { it.id == "Ablage" }
        // The folder is registered as a drop target over the rectangle from (0,0) to (100,20).
        drag.target(target, androidx.compose.ui.geometry.Rect(0f, 0f, 100f, 20f))
        // The drag starts at (300,300), outside the target, carrying the three oldest ids.
        drag.start(de.teltedex.caldavmail.ui.MailDragPayload(account.accountKey(), "INBOX", ids.take(3).toSet(), false, snapshot.uidValidity), androidx.compose.ui.geometry.Offset(300f, 300f))
        // Moving to (50,10) lies inside the target rectangle, so finish reports a drop on that
        // folder.
        drag.update(androidx.compose.ui.geometry.Offset(50f, 10f))
        // finish gives the drop, and moveBatch turns it into one batch request for all three
        // mails.
        val batch = assertNotNull(assertNotNull(drag.finish()).moveBatch())
        // succeeded must hold exactly the three dragged ids.
        assertEquals(ids.take(3).toSet(), JvmAccountMessageActionExecutor().batch(account, batch).succeeded)
        assertEquals(listOf("Vier"), inbox().messages.map { it.subject })
        assertEquals(3, JvmAccountMailboxReader().load(account, 50, "Ablage", null).messages.size)
        // After a delete the mail below (the setting's default) or above the deleted one opens.
        assertEquals(ids[2], de.teltedex.caldavmail.ui.desktopMailIdAfterRemoval(ids, ids, ids[1], setOf(ids[1]), de.teltedex.caldavmail.ui.DesktopMailDeleteDirection.NEXT))
        assertEquals(ids[0], de.teltedex.caldavmail.ui.desktopMailIdAfterRemoval(ids, ids, ids[1], setOf(ids[1]), de.teltedex.caldavmail.ui.DesktopMailDeleteDirection.PREVIOUS))
    }

    @Test
    fun searchHitInAnotherFolderOpensInTheReader() = runBlocking {
        defaultFolderManager().execute(account, MailFolderRequest(account.accountKey(), MailFolderAction.CREATE, targetId = "Alt"))
        deliver("Rechnung Juni", "Betrag 12")
        val inbox = inbox()
        // The mail is moved away first, so the hit has to be resolved in another folder than the
        // one it arrived in.
        JvmAccountMessageActionExecutor().transfer(account, "INBOX", inbox.messages.single().id, "Alt", true, inbox.uidValidity)
        val hit = JvmAccountMailboxReader().searchAccount(account, "Juni").hits.single()
        // Resolving the hit finds the message in "Alt", with the id the reader needs.
        val message = assertNotNull(resolveAccountMailSearchHit(hit, account, JvmAccountMailboxReader()))
        assertEquals("Alt", message.mailboxId)
        val content = JvmAccountMessageContentReader().load(account, message.mailboxId, message.id, false, emptySet(), hit.uidValidity)
        assertTrue(content.text.contains("Betrag 12"))
    }

    @Test
    fun attachmentsAreListedAndOpenedThroughTheSafeOpen() = runBlocking {
        deliver("Anhang", attachment = byteArrayOf(1, 2, 3))
        val snapshot = inbox()
        val message = snapshot.messages.single()
        val reader = JvmAccountMessageContentReader()
        // The attachment is the first one not marked inline.
        val attachment = reader.load(account, "INBOX", message.id, false, emptySet(), snapshot.uidValidity).attachments.single { !it.inline }
        // Without a desktop shell here the open ends in the message the reader shows, not in a throw.
        val error = androidx.compose.runtime.mutableStateOf("")
        // openAttachmentSafely catches the failed open and writes a message into the error state
        // for the reader to show.
        de.teltedex.caldavmail.ui.openAttachmentSafely({ file: AttachmentSummary -> reader.openAttachment(account, "INBOX", message.id, file, snapshot.uidValidity) }, attachment, error)
        assertTrue(error.value.isNotBlank())
    }

    /** From the start: a plain mail of a sender with a trusted image provider shows its text in the reader, and keeps it when clicked again (marking it read replaced its list entry). */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aPlainMailOfASenderWithATrustedProviderShowsItsText() = runComposeUiTest {
        // A plain-text mail, while the sender still has a trusted image provider, is the case this
        // UI test checks.
        deliver("Nur Text", "Inhalt ohne HTML")
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultOfflineCache().trustImageProvider(account, "you@localhost", "example.org")
            // The stored zone is confirmed as "Europe/Berlin" before the window starts.
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            // The account goes into the default store that the app window loads its accounts from.
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            // Up to 15 seconds for the subject to show in the mail list.
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Nur Text")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Nur Text"))[0].performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Inhalt ohne HTML")).fetchSemanticsNodes().isNotEmpty() }
            // A second click on the same entry must not clear the reader.
            onAllNodes(hasText("Nur Text"))[0].performClick()
            waitForIdle()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Inhalt ohne HTML")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Removing the account keeps it out of the default stores that the later UI tests
            // read.
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** From the start: the sent folder's list names whom each mail went to. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theSentFolderListsTheRecipients() = runComposeUiTest {
        // The mail is appended to Sent directly over IMAP, so it never went through SMTP.
        val store = Session.getInstance(java.util.Properties()).getStore("imaps")
        store.connect("localhost", greenMail.imaps.port, "me", "secret")
        val sent = store.getFolder("Sent")
        // Sent is created only when it is missing, since start() already tries to create it.
        if (!sent.exists()) sent.create(jakarta.mail.Folder.HOLDS_MESSAGES)
        sent.appendMessages(arrayOf(MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress("me@localhost", "Me"))
            setRecipient(Message.RecipientType.TO, InternetAddress("you@localhost"))
            subject = "Gesendet an dich"
            setText("Hallo", "utf-8")
        }))
        store.close()
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            // The first node with the text "Sent" is taken as the folder entry and clicked.
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Sent")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Sent"))[0].performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Gesendet an dich")).fetchSemanticsNodes().isNotEmpty() }
            // The list must show the recipient address for the sent mail.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("you@localhost")).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** From the start: the sent folder's list view (not the table) names whom each mail went to. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theSentFolderListViewNamesTheRecipients() = runComposeUiTest {
        val store = Session.getInstance(java.util.Properties()).getStore("imaps")
        store.connect("localhost", greenMail.imaps.port, "me", "secret")
        store.getFolder("Sent").appendMessages(arrayOf(MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress("me@localhost", "Me"))
            setRecipient(Message.RecipientType.TO, InternetAddress("you@localhost"))
            subject = "Gesendet in der Liste"
            setText("Hallo", "utf-8")
        }))
        store.close()
        val i18n = de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN)
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Sent")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Sent"))[0].performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Gesendet in der Liste")).fetchSemanticsNodes().isNotEmpty() }
            // The view is switched through the filter menu's table-view entry.
            onNodeWithContentDescription(i18n.text("menu.filter")).performClick()
            onNodeWithText(i18n.text("mail.table_view")).performClick()
            waitForIdle()
            // The recipient address must show and the sender's name "Me" must not.
            assertTrue(onAllNodes(hasText("you@localhost")).fetchSemanticsNodes().isNotEmpty())
            assertTrue(onAllNodes(hasText("Me")).fetchSemanticsNodes().isEmpty())
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** From the start: the open folder renamed, the inbox opens and the reader no longer shows that folder's mail. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theOpenFolderRenamedLeavesNoneOfItsMailInTheReader() = runComposeUiTest {
        val store = Session.getInstance(java.util.Properties()).getStore("imaps")
        store.connect("localhost", greenMail.imaps.port, "me", "secret")
        val folder = store.getFolder("Zum Umbenennen")
        if (!folder.exists()) folder.create(jakarta.mail.Folder.HOLDS_MESSAGES)
        folder.appendMessages(arrayOf(MimeMessage(Session.getInstance(java.util.Properties())).apply {
            setFrom(InternetAddress("you@localhost", "You"))
            subject = "Vor dem Umbenennen"
            setText("Hallo", "utf-8")
        }))
        store.close()
        val i18n = de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN)
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Zum Umbenennen")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Zum Umbenennen"))[0].performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Vor dem Umbenennen")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Vor dem Umbenennen"))[0].performClick()
            // The no-selection text disappearing means the reader now shows the mail.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(i18n.text("mail.no_selection"))).fetchSemanticsNodes().isEmpty() }
            // Renaming goes through the folder's context menu, opened with a right-click.
            onAllNodes(hasText("Zum Umbenennen"))[0].performMouseInput { rightClick() }
            onNodeWithText(i18n.text("folder.rename")).performClick()
            // The rename dialog's single text field gets the new name.
            onNode(hasSetTextAction()).performTextReplacement("Umbenannt")
            onNodeWithText(i18n.text("common.save")).performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Umbenannt")).fetchSemanticsNodes().isNotEmpty() }
            // After the rename the no-selection text is back, so the renamed folder's mail is gone
            // from the reader.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText(i18n.text("mail.no_selection"))).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** From the start: a subfolder's move dialog offers the account's top level, and the move goes out (GreenMail answers it without moving). */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aSubfolderCanBeMovedToTheTopLevel() = runComposeUiTest {
        val store = Session.getInstance(java.util.Properties()).getStore("imaps")
        store.connect("localhost", greenMail.imaps.port, "me", "secret")
        // The child is named with a dot, which the test relies on as the folder separator so that
        // Kind shows under Eltern.
        listOf("Eltern", "Eltern.Kind").forEach { store.getFolder(it).let { folder -> if (!folder.exists()) folder.create(jakarta.mail.Folder.HOLDS_FOLDERS or jakarta.mail.Folder.HOLDS_MESSAGES) } }
        store.close()
        val i18n = de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN)
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Eltern")).fetchSemanticsNodes().isNotEmpty() }
            // The parent is expanded through its content description, which names the folder.
            onNodeWithContentDescription(i18n.text("folder.expand", mapOf("folder" to "Eltern"))).performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Kind")).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hasText("Kind"))[0].performMouseInput { rightClick() }
            onNodeWithText(i18n.text("folder.move")).performClick()
            // The account's top level is picked as the move target in the dialog.
            onNodeWithText(i18n.text("folder.account_root")).performClick()
            // The move label disappearing means the dialog closed after the move was sent.
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(i18n.text("folder.move"))).fetchSemanticsNodes().isEmpty() }
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** From the start: a whole-account search hit among the oldest of 120 mails in a folder opens that mail. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aWholeAccountSearchHitAmongTheOldestMailsOpensIt() = runComposeUiTest {
        val store = Session.getInstance(java.util.Properties()).getStore("imaps")
        store.connect("localhost", greenMail.imaps.port, "me", "secret")
        val archive = store.getFolder("Altablage")
        if (!archive.exists()) archive.create(jakarta.mail.Folder.HOLDS_MESSAGES)
        // Three-digit padding keeps "Nr 003" unique among 000 to 119, so the query matches one
        // mail only.
        archive.appendMessages(Array(120) { index ->
            MimeMessage(Session.getInstance(java.util.Properties())).apply {
                setFrom(InternetAddress("you@localhost", "You"))
                subject = "Altablage Nr %03d".format(index)
                setText("Inhalt von Nr %03d".format(index), "utf-8")
            }
        })
        store.close()
        val i18n = de.teltedex.caldavmail.ui.MorgaI18n(MorgaLanguage.GERMAN)
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
        }
        try {
            setContent {
                de.teltedex.caldavmail.ui.CalDavMailApp(preferences, de.teltedex.caldavmail.ui.DesktopMailListSettings(preferences), de.teltedex.caldavmail.ui.NotesWindowClose())
            }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Altablage")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription(i18n.text("menu.search")).performClick()
            onNodeWithText(i18n.text("mail.account_search")).performClick()
            // The query field is found by its label together with its set-text action.
            onNode(hasText(i18n.text("mail.search_query_label")) and hasSetTextAction()).performTextInput("Altablage Nr 003")
            // Excluding set-text nodes makes the click hit the button and not a field with the
            // same text.
            onNode(hasText(i18n.text("mail.search_button")) and !hasSetTextAction()).performClick()
            // The hit must not be the text field, which also holds the query text.
            val hit = hasText("Altablage Nr 003") and !hasSetTextAction()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hit).fetchSemanticsNodes().isNotEmpty() }
            onAllNodes(hit)[0].performClick()
            // The dialog closes and the reader shows the mail, which the folder's loaded page does not hold.
            waitUntil(timeoutMillis = 15_000) {
                onAllNodes(hasSetTextAction() and hasText(i18n.text("mail.search_query_label"))).fetchSemanticsNodes().isEmpty() &&
                    onAllNodes(hasText("Altablage Nr 003")).fetchSemanticsNodes().isNotEmpty()
            }
        } finally {
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }
}
