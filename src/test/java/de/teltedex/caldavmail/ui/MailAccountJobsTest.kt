/*
 * Tests the mail UI's top-level helpers for account removal, signatures, folder renames, read
 * flags, remote images, replies, provider sign-in and the recipient caret. Most tests use
 * MemoryStorage-backed encrypted stores, and the Offline reader, which always throws, so results
 * can only come from the offline cache. Each helper receives the MutableState holders of one
 * AccountInboxStates. After the call, a test reads back which account is active, which snapshot is
 * shown and which status was set. When a helper launches work, the test either joins the job or
 * wraps the call in coroutineScope, which waits for launched children before the asserts. The last
 * two tests compose real screens over the default stores and remove their saved account in
 * finally.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountAuthentication
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.splitDiscoveredCalendarAccount
import de.teltedex.caldavmail.domain.AccountProvider
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.MicrosoftMailSignIn
import de.teltedex.caldavmail.domain.MicrosoftMailSignInResult
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedOfflineCache
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.JvmAccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.accountKey
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailRefreshRequests
import de.teltedex.caldavmail.domain.scheduledSyncDelayMillis
import kotlin.test.assertNotNull
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.assertTrue
import kotlin.test.assertFalse
import de.teltedex.caldavmail.domain.MailHeaderDetails
import de.teltedex.caldavmail.domain.MailFolderAction
import de.teltedex.caldavmail.domain.MailFolderRequest
import de.teltedex.caldavmail.domain.MailSignatureUsage
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import de.teltedex.caldavmail.domain.SecureTextStorage
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.confirmUserTimeZone
import de.teltedex.caldavmail.domain.asCalendarAccount
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultLanguageStore
import de.teltedex.caldavmail.domain.defaultOfflineCache
import de.teltedex.caldavmail.domain.defaultPreferencesStore

/** The settings' account list (remove, signature); remote images in the reader. */
class MailAccountJobsTest {
    /**
     * Map-backed SecureTextStorage; separate instances share nothing, so each store built on a new
     * instance starts empty.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /** A server that cannot be reached: the inbox can only come from the offline cache. */
    private object Offline : AccountMailboxReader {
        /**
         * Every load throws IOException with the message offline; the settings test checks that
         * this message becomes the status text.
         */
        override suspend fun load(account: AccountDraft, messageLimit: Int, mailboxId: String?, cached: MailboxSnapshot?): MailboxSnapshot =
            throw IOException("offline")
    }

    @Test
    fun removingTheActiveAccountDropsItAndOpensTheNextInbox() = runBlocking {
        // The two accounts share every server setting and differ only in address and username.
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val other = me.copy(emailAddress = "other@example.org", username = "other")
        val store = EncryptedAccountStore(MemoryStorage())
        // other is saved first, so once me is removed it is the only account left and becomes the
        // active one.
        store.save(other)
        store.save(me)
        val cache = EncryptedOfflineCache(MemoryStorage())
        val otherInbox = MailboxSnapshot(listOf(Mailbox("INBOX", "Posteingang", 0, MailboxRole.INBOX)), emptyList(), uidValidity = 3)
        cache.saveMailbox(other, otherInbox)
        val inbox = AccountInboxStates().apply { activeAccount.value = me }

        // Receives every inbox state and this test's scope; the trailing callbacks are empty, so
        // only removal, account switch and inbox load are observed.
        removeAccountAndReload(
            me, store, inbox.storageStatus, inbox.accounts, inbox.activeAccount, MorgaI18n(MorgaLanguage.GERMAN), inbox.mutationRevisions, this,
            inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
            inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
            inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
            inbox.mailboxFromCache, inbox.mailboxRefreshing, cache, { _, _, _ -> }, Offline, { _, _, _ -> }, {}, {},
        )
        // The inbox load runs as a job launched in this scope. Joining it settles the snapshot and
        // the refreshing flag before the asserts; the safe call skips the wait when no job was
        // set.
        inbox.folderLoadJob.value?.join()

        assertEquals(listOf("other@example.org"), store.list().map { it.emailAddress })
        assertEquals(other, inbox.activeAccount.value)
        // The unreachable server leaves the cached inbox on screen without an error.
        assertEquals(otherInbox, inbox.mailboxSnapshot.value)
        assertNull(inbox.storageStatus.value)
        assertEquals(false, inbox.mailboxRefreshing.value)
    }

    @Test
    fun loadingImagesEmbedsTheProvidersImageAndIsRemembered() = runBlocking {
        // The server answers with these decoded bytes, sent as image/png with their exact length.
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        // Port 0 lets the system pick a free port, which is read back through server.address.port
        // when the HTML is built.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/a.png") { exchange ->
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.use { it.write(png) }
        }
        server.start()
        try {
            val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
            val cache = EncryptedOfflineCache(MemoryStorage())
            val html = "<p>Hallo</p><img src=\"http://127.0.0.1:${server.address.port}/a.png\">"
            // The message HTML holds an img whose src is on the local server, so showing it needs
            // that server.
            val content = mutableStateOf<LoadedMessageContent?>(LoadedMessageContent("Hallo", true, false, emptyList(), html = html, senderAddress = "news@example.org"))
            val mail = PreviewMail("7", "News", "Hallo", "", "", false, mailboxId = "INBOX", senderAddress = "news@example.org")
            // identity is passed to reloadImagesLoad both directly and as the value of a state, so
            // the two match.
            val identity = Any()
            val shown = mutableStateOf(false)
            reloadImagesLoad(
                false, cache, account, "news@example.org", identity, {}, "INBOX", mail, "127.0.0.1", JvmAccountMessageContentReader(), this,
                { _, _ -> }, { _, _ -> }, true, {}, mutableStateOf<Any?>(identity), mutableStateOf(false), content, mutableStateOf(emptySet()),
                EmptyCoroutineContext, arrayOfNulls(1), shown, mutableStateOf(false), mutableStateOf(false), mutableStateOf(0), mutableStateOf(0),
            )
            assertTrue(shown.value)
            // The rewritten HTML refers to the image through the mail.invalid/_morga_image/ path
            // instead of the server URL, which shows the fetched image was embedded.
            assertTrue("mail.invalid/_morga_image/" in content.value!!.html)
            // The next opening finds the choice and the loaded images in the cache.
            assertTrue(cache.messageImagesLoaded(account, "INBOX", "7", 0))
            assertEquals(content.value, cache.loadMessage(account, "INBOX", "7", 0))
        } finally {
            // stop(0) shuts the server down without delay, even when an assertion failed.
            server.stop(0)
        }
    }

    @Test
    fun aSavedSignatureIsStoredAndQuotedInReplies() = runBlocking {
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val store = EncryptedAccountStore(MemoryStorage())
        store.save(me)
        val i18n = MorgaI18n(MorgaLanguage.GERMAN)
        val inbox = AccountInboxStates().apply { activeAccount.value = me }
        val visible = mutableStateOf(true)
        // coroutineScope waits for the launch inside the callback, so the account update is stored
        // before the asserts run.
        coroutineScope {
            // The editor body is the signature text, and usage turns it off for new mail; the
            // asserts show it is still used for replies.
            saveSignature(
                me, MailEditorSnapshot(), this, mutableStateOf(false), mutableStateOf(0), mutableStateOf(MailEditorBody("Gruß, Me")),
                mutableStateOf(MailSignatureUsage(newMail = false)), i18n, visible, mutableStateOf(MailEditorSnapshot()), mutableStateOf(""),
            ) { key, transform ->
                launch {
                    updateAccountSettings(
                        store, key, i18n, transform, inbox.accounts, inbox.activeAccount, inbox.mutationRevisions, this,
                        inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
                        inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
                        inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
                        inbox.mailboxFromCache, inbox.mailboxRefreshing, inbox.storageStatus, EncryptedOfflineCache(MemoryStorage()),
                        { _, _, _ -> }, Offline, { _, _, _ -> }, {}, {}, mutableStateOf(false),
                    )
                }
            }
        }
        // Saving hides the signature editor through the visibility state passed in.
        assertFalse(visible.value)
        val saved = store.list().single()
        assertEquals(saved, inbox.activeAccount.value)
        assertEquals("", saved.signatureFor(ComposeSignatureKind.NEW))
        val original = LoadedMessageContent("Hallo", false, false, emptyList(), headers = MailHeaderDetails("a@x", "me@example.org", "", "", "Plan"))
        assertTrue("Gruß, Me" in quotedMail(saved, ComposeSignatureKind.REPLY, original, i18n).text)
    }

    /** A mail account whose discovered calendar was split off once is not split again. */
    @Test
    fun aDiscoveredCalendarIsSplitOffOnlyOnce() {
        // The account has a DAV URL and one discovered calendar collection, so the first split
        // yields a mail-only account and a calendar account.
        val mail = AccountDraft("me@example.org", "me", "pw", "imap.example.org", 993, "smtp.example.org", 465,
            "https://dav.example.org/cal/", calendarCollections = listOf(CalendarCollection("https://dav.example.org/cal/privat/", "Privat")))
        val (mailOnly, calendar) = splitDiscoveredCalendarAccount(mail, emptyList())
        // When both accounts from the first split are passed as existing accounts, a second split
        // returns no calendar account; assertNotNull also fails if the first split made none.
        assertNull(splitDiscoveredCalendarAccount(mail, listOf(mailOnly, assertNotNull(calendar))).second)
    }

    /** Calendar mail folders: a chosen folder the server no longer lists stays, marked unavailable. */
    @Test
    fun calendarMailFolderChoicesKeepAFolderTheServerNoLongerLists() {
        // The server lists INBOX and Work, and the chosen ids are inbox and Old. inbox matches
        // INBOX and is not added twice. Old has no server folder, so it is appended last with the
        // given marker, which gives Old · weg.
        val choices = calendarMailFolderChoices(listOf(Mailbox("INBOX", "Posteingang", 0), Mailbox("Work", "Work", 0)), setOf("inbox", "Old"), "weg")
        assertEquals(listOf("INBOX", "Work", "Old"), choices.map { it.id })
        assertEquals("Old · weg", choices.last().displayName)
    }

    /** A renamed folder keeps its role in the account; the open inbox is only synced. */
    @Test
    fun renamingTheSentFolderKeepsItsRole() = runBlocking {
        // The account maps the SENT role to the folder Gesendet, which is the folder the rename
        // request targets.
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "", mailboxOverrides = mapOf(MailboxRole.SENT to "Gesendet"))
        val store = EncryptedAccountStore(MemoryStorage())
        store.save(me)
        val inbox = AccountInboxStates().apply { activeAccount.value = me; selectedMailboxId.value = "INBOX" }
        val sync = mutableStateOf(0)
        // Renames Gesendet to Versendet. The helper rewrites the SENT override, stores the
        // account, makes it active and raises the sync counter for the open INBOX.
        reloadAccountFolder(
            store, MailFolderRequest(me.accountKey(), MailFolderAction.RENAME, "Gesendet", "Versendet"), MorgaI18n(MorgaLanguage.GERMAN),
            inbox.accounts, inbox.activeAccount, inbox.selectedMailboxId, inbox.mailboxSnapshot, inbox.mutationRevisions, this,
            inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart, inbox.folderLoadJob,
            inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration, inbox.unreadFilterEnabled, inbox.selectedMailboxName,
            inbox.mailboxFromCache, inbox.mailboxRefreshing, inbox.storageStatus, EncryptedOfflineCache(MemoryStorage()), { _, _, _ -> }, Offline,
            { _, _, _ -> }, {}, {}, sync,
        )
        assertEquals(mapOf(MailboxRole.SENT to "Versendet"), store.list().single().mailboxOverrides)
        assertEquals(store.list().single(), inbox.activeAccount.value)
        // sync counts requested syncs; 1 means the open inbox was synced once and not reloaded.
        assertEquals(1, sync.value)
    }

    @Test
    fun readingAMessageMarksItReadInTheOfflineInboxAndSyncsOnlyTheActiveAccount() = runBlocking {
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val cache = EncryptedOfflineCache(MemoryStorage())
        // A cached message with id 7 under uidValidity 3; the read-status calls below pass the
        // same id and uidValidity.
        val unread = de.teltedex.caldavmail.domain.MailMessageSummary("7", "INBOX", "You", "you@example.org", "Hallo", "", 0L, false, false, false)
        cache.saveMailbox(me, MailboxSnapshot(listOf(Mailbox("INBOX", "Posteingang", 1, MailboxRole.INBOX)), listOf(unread), uidValidity = 3))
        val counts = androidx.compose.runtime.mutableStateMapOf<String, Int>()
        // CONFLATED keeps only the latest request, so tryReceive tells without suspending whether
        // any sync was asked for.
        val syncs = kotlinx.coroutines.channels.Channel<String>(kotlinx.coroutines.channels.Channel.CONFLATED)
        // No account is active yet, so marking the message read must not queue a sync.
        val active = mutableStateOf<AccountDraft?>(null)
        val diagnostics = de.teltedex.caldavmail.domain.defaultDiagnosticService()
        // Marks id 7 read: the cached summary and the account's unread count change, but nothing
        // is sent on syncs.
        updateMessageReadStatus(cache, me, null, "INBOX", 3, setOf("7"), true, accountKey(me), diagnostics, syncs, active, mutableStateOf(listOf(me)), counts)
        assertTrue(cache.loadMailbox(me)!!.messages.single().isRead)
        assertEquals(0, counts[accountKey(me)])
        assertNull(syncs.tryReceive().getOrNull())
        // Once this account is active, the next read-status change also queues its key for a sync.
        active.value = me
        updateMessageReadStatus(cache, me, null, "INBOX", 3, setOf("7"), false, accountKey(me), diagnostics, syncs, active, mutableStateOf(listOf(me)), counts)
        assertEquals(accountKey(me), syncs.tryReceive().getOrNull())
        assertFalse(cache.loadMailbox(me)!!.messages.single().isRead)
    }

    @Test
    fun aReplyToAMailOpenedOfflineQuotesIt() = runBlocking {
        // No server listens on the account's port: the reply comes from the offline copy.
        val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "")
        val cache = EncryptedOfflineCache(MemoryStorage())
        // The headers carry a message id; the reply uses it for inReplyTo and uses the sender's
        // address as the recipient.
        val headers = MailHeaderDetails("You <you@example.org>", "me@example.org", "", "Mon, 1 Jun 2026", "Plan", messageId = "<m1@example.org>")
        // The body is cached for INBOX id 7 under uidValidity 3, the same value the PreviewMail
        // below carries.
        cache.saveMessage(account, "INBOX", "7", LoadedMessageContent("Treffen um zehn", false, false, emptyList(), headers = headers), 3)
        val mail = PreviewMail("7", "You", "Plan", "", "", false, mailboxId = "INBOX", senderAddress = "you@example.org", uidValidity = 3)
        val identity = Any()
        // Starts from empty content; the loaded result must come from the cached copy.
        val loaded = loadRefreshedMessageContent(
            cache, account, "INBOX", mail, LoadedMessageContent("", false, false, emptyList()), true, JvmAccountMessageContentReader(), this,
            identity, { _, _ -> }, mutableStateOf(emptySet()), mutableStateOf(identity), mutableStateOf(null),
        )
        val reply = replyMailDraft(account, "Plan", loaded, MorgaI18n(MorgaLanguage.GERMAN))
        assertEquals("<m1@example.org>" to "you@example.org", reply.inReplyTo to reply.to)
        assertTrue("Treffen um zehn" in reply.body)
    }

    @Test
    fun theRecipientUnderTheCaretIsReplacedByTheChosenContact() {
        // The caret sits at 21, the end of the text, so the token under it is the partial entry
        // Gre after the comma.
        val value = TextFieldValue("anna@example.org, Gre", TextRange(21))
        val token = assertNotNull(recipientToken(value))
        assertEquals("Gre", token.query)
        // replace swaps only the token and keeps the earlier recipient and its separator.
        val chosen = token.replace(value, "\"Greta\" <greta@example.org>")
        assertEquals("anna@example.org, \"Greta\" <greta@example.org>", chosen.text)
        // The replaced value gives no token.
        assertNull(recipientToken(chosen))
    }

    /** The settings load a saved account's mailbox once, count it and cache it; a failed load says why. */
    @Test
    fun aSavedAccountsMailboxIsCountedAndCached() = runBlocking {
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val mail = de.teltedex.caldavmail.domain.MailMessageSummary("7", "INBOX", "You", "you@example.org", "Hallo", "", 0L, false, false, false)
        val snapshot = MailboxSnapshot(listOf(Mailbox("INBOX", "Inbox", 1, MailboxRole.INBOX)), listOf(mail), uidValidity = 3)
        // A reader that always returns one folder with one message; these counts appear in the
        // status text.
        val server = object : AccountMailboxReader {
            override suspend fun load(account: AccountDraft, messageLimit: Int, mailboxId: String?, cached: MailboxSnapshot?) = snapshot
        }
        val cache = EncryptedOfflineCache(MemoryStorage())
        val inbox = AccountInboxStates().apply { activeAccount.value = me }
        val i18n = MorgaI18n(MorgaLanguage.ENGLISH)
        val status = mutableStateOf("")
        val loading = mutableStateOf(true)
        // coroutineScope waits for the launched cache save before the asserts run.
        coroutineScope {
            loadMailboxForAccount(me, server, i18n, { account, loaded ->
                launch {
                    saveAccountCacheAndActivate(
                        cache, account, loaded, { _, _, _ -> }, i18n, inbox.activeAccount, inbox.mailboxSnapshot, inbox.mailboxFromCache, inbox.storageStatus,
                    )
                }
            }, status, loading)
        }
        assertEquals("Loaded 1 folders and 1 messages." to false, status.value to loading.value)
        assertEquals(listOf(mail), cache.loadMailbox(me)?.messages)
        assertEquals(snapshot, inbox.mailboxSnapshot.value)
        // With the failing reader the callback must not run, because error would throw if it did.
        // The status becomes the exception's message.
        loadMailboxForAccount(me, Offline, i18n, { _, _ -> error("not loaded") }, status, loading)
        assertEquals("offline", status.value)
    }

    /** Another account chosen while the mailbox is being cached stays active; the cached mailbox is not shown. */
    @Test
    fun anAccountChosenDuringTheCacheSaveStaysActive() = runBlocking {
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val other = AccountDraft("other@example.org", "other", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val snapshot = MailboxSnapshot(listOf(Mailbox("INBOX", "Inbox", 0, MailboxRole.INBOX)), emptyList(), uidValidity = 3)
        val inbox = AccountInboxStates().apply { activeAccount.value = me }
        // Delegates everything to a real cache except saveMailbox, which switches the active
        // account in the middle of the save.
        val cache = object : de.teltedex.caldavmail.domain.OfflineCache by EncryptedOfflineCache(MemoryStorage()) {
            override suspend fun saveMailbox(account: AccountDraft, snapshot: MailboxSnapshot, mailboxId: String?, countsFromServer: Boolean) {
                inbox.activeAccount.value = other
            }
        }
        saveAccountCacheAndActivate(
            cache, me, snapshot, { _, _, _ -> }, MorgaI18n(MorgaLanguage.ENGLISH), inbox.activeAccount, inbox.mailboxSnapshot,
            inbox.mailboxFromCache, inbox.storageStatus,
        )
        // Because the active account changed during the save, the helper neither switches back to
        // me nor shows me's snapshot.
        assertEquals(other to null, inbox.activeAccount.value to inbox.mailboxSnapshot.value)
    }

    /** Detect opens the server details for a suggested username and closes them for Microsoft; detection alone leaves them. */
    @Test
    fun detectOpensOrClosesTheServerDetails() {
        val form = SettingsDisclosureGroup()
        // Without userInitiated, the section stays closed even when a username is suggested.
        form.applyMailProviderDisclosure(AccountProvider.OTHER, "me", userInitiated = false)
        assertNull(form.openSection)
        form.applyMailProviderDisclosure(AccountProvider.OTHER, "me", userInitiated = true)
        assertEquals("account.mail_server_details", form.openSection)
        // For the other provider with no username, a user-initiated detect closes the open section
        // again.
        form.applyMailProviderDisclosure(AccountProvider.MICROSOFT, null, userInitiated = true)
        assertNull(form.openSection)
    }

    @Test
    fun theAccountsIntervalAsksForAFullRefresh() = runBlocking {
        assertNull(scheduledSyncDelayMillis(0))
        val requests = MailRefreshRequests()
        // The loop is launched in the test's scope and its first request is FULL; cancel stops the
        // loop so that runBlocking can return.
        val loop = launch { PollingRefreshLoop(10, requests) }
        assertEquals(MailRefreshKind.FULL, requests.next())
        loop.cancel()
    }

    @Test
    fun writeEmailCarriesTheSignatureSetForNewMail() {
        val account = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
            .copy(signature = "Gruß, Me", signatureUsage = MailSignatureUsage(newMail = true, reply = false, forward = false))
        assertTrue(newMailDraft(account).body.contains("Gruß, Me"))
        assertFalse(newMailDraft(account.copy(signatureUsage = MailSignatureUsage(newMail = false, reply = true, forward = true))).body.contains("Gruß"))
    }

    @Test
    fun microsoftSignInPollsUntilAuthorizedAndKeepsTheCredentials() = runBlocking {
        // A device-code account with OAUTH2 authentication and an empty password.
        val account = AccountDraft("me@outlook.com", "me@outlook.com", "", "outlook.office365.com", 993, "smtp-mail.outlook.com", 587, "")
            .copy(provider = AccountProvider.MICROSOFT, authentication = AccountAuthentication.OAUTH2)
        val store = MicrosoftMailCredentialStore(MemoryStorage())
        // The device-code host is not reachable here: the sign-in answers as it would, waiting twice.
        fun signIn(vararg answers: MicrosoftMailSignInResult) = object : MicrosoftMailSignIn {
            val pending = ArrayDeque(answers.toList())
            override val userCode = "ABCD-EFGH"
            override val verificationUrl = "https://microsoft.com/devicelogin"
            override suspend fun poll() = pending.removeFirst()
        }
        var verifiedWith = ""
        val authorized = signIn(MicrosoftMailSignInResult.Waiting(1), MicrosoftMailSignInResult.Waiting(1), MicrosoftMailSignInResult.Authorized("access", "refresh"))
        // The client id is passed with surrounding spaces. The callback records the token used to
        // verify the account, which must be the access token from Authorized.
        assertTrue(completeMicrosoftMailSignIn(authorized, account, " 11111111-2222-3333-4444-555555555555 ", store) { _, token -> verifiedWith = token })
        assertEquals("access", verifiedWith)
        val linked = mutableStateOf(false)
        // Looks this account key up in the credential store and sets linked to the result.
        checkMicrosoftLinked(accountKey(account), account.emailAddress, store, linked)
        assertTrue(linked.value)
        val other = account.copy(emailAddress = "you@outlook.com", username = "you@outlook.com")
        // A Declined answer makes completion return false, and the lookup below finds no
        // credentials for the other account.
        assertFalse(completeMicrosoftMailSignIn(signIn(MicrosoftMailSignInResult.Declined), other, "id", store) { _, _ -> })
        checkMicrosoftLinked(accountKey(other), other.emailAddress, store, linked)
        assertFalse(linked.value)
    }

    /** From the start without the server: a folder read before lists its mails from the offline copy and a mail read before opens. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aFolderReadBeforeOpensFromTheOfflineCopyWhenTheServerIsDown() = runComposeUiTest {
        // No server listens on the account's port.
        val account = AccountDraft("offline@example.org", "offline", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "")
        // Two folders are cached, and the message exists only in Archiv.
        val folders = listOf(Mailbox("INBOX", "Posteingang", 0, MailboxRole.INBOX), Mailbox("Archiv", "Archiv", 0))
        val mail = MailMessageSummary("3", "Archiv", "Anna", "anna@example.org", "Archiv Nr 003", "", 0L, true, false, false)
        val headers = MailHeaderDetails("Anna <anna@example.org>", "offline@example.org", "", "Mon, 1 Jun 2026", "Archiv Nr 003")
        val preferences = defaultPreferencesStore()
        val accounts = defaultAccountStore()
        runBlocking {
            defaultLanguageStore().save(MorgaLanguage.GERMAN)
            confirmUserTimeZone(preferences, preferences.load().userTimeZone, "Europe/Berlin")
            accounts.save(account)
            // The first save holds the folder list for the account; the second, with mailboxId
            // Archiv, holds that folder's messages.
            defaultOfflineCache().saveMailbox(account, MailboxSnapshot(folders, emptyList(), uidValidity = 5))
            defaultOfflineCache().saveMailbox(account, MailboxSnapshot(folders, listOf(mail), uidValidity = 5), mailboxId = "Archiv")
            // The body is cached under Archiv, id 3 and uidValidity 5, matching the snapshots
            // above.
            defaultOfflineCache().saveMessage(account, "Archiv", "3", LoadedMessageContent("Inhalt von Nr 003", false, false, emptyList(), headers = headers), 5)
        }
        try {
            setContent { CalDavMailApp(preferences, DesktopMailListSettings(preferences), NotesWindowClose()) }
            // Each step waits up to 10 seconds for its text before clicking, because the app fills
            // the screen from the cache after the first composition.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Archiv")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Archiv").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Archiv Nr 003")).fetchSemanticsNodes().isNotEmpty() }
            // The first node showing the subject is clicked.
            onAllNodes(hasText("Archiv Nr 003"))[0].performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Inhalt von Nr 003", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            // Removal runs in finally, so a failed wait still drops the saved account from the
            // default store.
            runBlocking { accounts.remove(account.emailAddress, false) }
        }
    }

    /** Settings → Accounts: a calendar-only account (kept when its mail account went) is listed and removed there. */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun aCalendarOnlyAccountIsRemovedInTheAccountSettings() = runComposeUiTest {
        // asCalendarAccount turns the draft into a calendar-only account, which the settings list
        // must still show.
        val account = AccountDraft("cal@example.org", "cal", "pw", "127.0.0.1", 1, "127.0.0.1", 1, "https://127.0.0.1:1/cal/")
            .asCalendarAccount()
        val accounts = defaultAccountStore()
        runBlocking { accounts.save(account) }
        try {
            setContent { MailAccountsSettings() }
            // Konto entfernen opens a confirmation, and Löschen confirms it.
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Konto entfernen")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Konto entfernen").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Löschen")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Löschen").performClick()
            // The test ends once the store no longer lists an account with this key.
            waitUntil(timeoutMillis = 10_000) { runBlocking { accounts.list() }.none { it.accountKey() == account.accountKey() } }
        } finally {
            // This test removes the account by its account key, while the previous test removed by
            // email address.
            runBlocking { accounts.remove(account.accountKey(), false) }
        }
    }
}
