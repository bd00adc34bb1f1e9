package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.EncryptedAccountStore
import de.teltedex.caldavmail.domain.EncryptedOfflineCache
import de.teltedex.caldavmail.domain.Mailbox
import de.teltedex.caldavmail.domain.MailboxRole
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.MorgaLanguage
import de.teltedex.caldavmail.domain.SecureTextStorage
import java.io.IOException
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Job 15: removing an account from the settings' account list. */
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
}
