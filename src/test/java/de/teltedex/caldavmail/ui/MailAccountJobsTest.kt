package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedOfflineCache
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.JvmAccountMessageContentReader
import de.teltedex.caldavmail.domain.LoadedMessageContent
import de.teltedex.caldavmail.domain.MorgaLanguage
import androidx.compose.runtime.mutableStateOf
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.assertTrue
import de.teltedex.caldavmail.domain.SecureTextStorage
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Job 15: removing an account from the settings' account list; job 03: remote images in the reader. */
class MailAccountJobsTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /** A server that cannot be reached: the inbox can only come from the offline cache. */
    private object Offline : AccountMailboxReader {
        override suspend fun load(account: AccountDraft, messageLimit: Int, mailboxId: String?, cached: MailboxSnapshot?): MailboxSnapshot =
            throw IOException("offline")
    }

    @Test
    fun removingTheActiveAccountDropsItAndOpensTheNextInbox() = runBlocking {
        val me = AccountDraft("me@example.org", "me", "pw", "127.0.0.1", 3993, "127.0.0.1", 3465, "")
        val other = me.copy(emailAddress = "other@example.org", username = "other")
        val store = EncryptedAccountStore(MemoryStorage())
        store.save(other)
        store.save(me)
        val cache = EncryptedOfflineCache(MemoryStorage())
        val otherInbox = MailboxSnapshot(listOf(Mailbox("INBOX", "Posteingang", 0, MailboxRole.INBOX)), emptyList(), uidValidity = 3)
        cache.saveMailbox(other, otherInbox)
        val inbox = AccountInboxStates().apply { activeAccount.value = me }

        removeAccountAndReload(
            me, store, inbox.storageStatus, inbox.accounts, inbox.activeAccount, MorgaI18n(MorgaLanguage.GERMAN), inbox.mutationRevisions, this,
            inbox.olderPageJob, inbox.olderLoading, inbox.olderError, inbox.historyLoaded, inbox.olderReachedStart,
            inbox.folderLoadJob, inbox.mailboxRefreshJob, inbox.messageCacheSyncJob, inbox.folderLoadGeneration,
            inbox.unreadFilterEnabled, inbox.selectedMailboxId, inbox.selectedMailboxName, inbox.mailboxSnapshot,
            inbox.mailboxFromCache, inbox.mailboxRefreshing, cache, { _, _, _ -> }, Offline, { _, _, _ -> }, {}, {},
        )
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
        val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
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
            val content = mutableStateOf<LoadedMessageContent?>(LoadedMessageContent("Hallo", true, false, emptyList(), html = html, senderAddress = "news@example.org"))
            val mail = PreviewMail("7", "News", "Hallo", "", "", false, mailboxId = "INBOX", senderAddress = "news@example.org")
            val identity = Any()
            val shown = mutableStateOf(false)
            reloadImagesLoad(
                false, cache, account, "news@example.org", identity, {}, "INBOX", mail, "127.0.0.1", JvmAccountMessageContentReader(), this,
                { _, _ -> }, { _, _ -> }, true, {}, mutableStateOf<Any?>(identity), mutableStateOf(false), content, mutableStateOf(emptySet()),
                EmptyCoroutineContext, arrayOfNulls(1), shown, mutableStateOf(false), mutableStateOf(false), mutableStateOf(0), mutableStateOf(0),
            )
            assertTrue(shown.value)
            assertTrue("mail.invalid/_morga_image/" in content.value!!.html)
            // The next opening finds the choice and the loaded images in the cache.
            assertTrue(cache.messageImagesLoaded(account, "INBOX", "7", 0))
            assertEquals(content.value, cache.loadMessage(account, "INBOX", "7", 0))
        } finally {
            server.stop(0)
        }
    }
}
