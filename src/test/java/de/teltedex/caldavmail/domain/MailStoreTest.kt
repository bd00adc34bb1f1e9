/*
 * Tests the encrypted stores for accounts, mail preferences and the offline cache, each over an
 * in-memory SecureTextStorage, plus the rules of StorageCodec and of the sequential batch helper
 * on a message action executor. Each store test saves data, then loads it back and compares. Some
 * tests also write raw records into the storage map, or read them from it, to check how the stores
 * react to unreadable input.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Accounts, settings and the offline cache in their encrypted stores, and the codec's rules. */
class MailStoreTest {
    /**
     * Backs each store with a plain map. The map is public so that a test can plant a raw record
     * under a storage name or check that nothing was written.
     */
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * A shared account fixture. Tests derive variants from it with copy, so each test starts from
     * the same address and username.
     */
    private val account = AccountDraft("me@example.org", "me", "pw", "imap.example.org", 993, "smtp.example.org", 465, "")

    @Test
    fun savedAccountIsListedAndActive() = runBlocking {
        val store = EncryptedAccountStore(MemoryStorage())
        // Sets the optional signature and a mailbox override for the SENT role, so the round trip
        // also covers these fields and not only the defaults.
        val configured = account.copy(signatureHtml = "<b>Gruß</b>", mailboxOverrides = mapOf(MailboxRole.SENT to "Gesendet"))
        store.save(configured)
        assertEquals(listOf(configured), store.list())
        // load returns the account just saved. With one account stored, that account is the active
        // one.
        assertEquals(configured, store.load())
    }

    @Test
    fun removedAccountLeavesTheStore() = runBlocking {
        val store = EncryptedAccountStore(MemoryStorage())
        store.save(account)
        store.save(account.copy(emailAddress = "other@example.org", username = "other"))
        // Removes the first account of two. The assertions show that the remaining account is both
        // listed and returned by load.
        store.remove("me@example.org", keepCalendar = false)
        assertEquals(listOf("other@example.org"), store.list().map { it.emailAddress })
        assertEquals("other@example.org", store.load()?.emailAddress)
    }

    @Test
    fun mailSettingsSurviveSaveAndLoad() = runBlocking {
        val store = EncryptedPreferencesStore(MemoryStorage())
        // Uses values away from the defaults, including a null reminder, nested maps and lists.
        // Equality after load then shows that each of these fields is encoded.
        val preferences = MailPreferences(
            swipeLeftAction = MailSwipeAction.TOGGLE_READ,
            mailRowHeightDp = 100,
            favoriteCalendarIds = listOf("a", "b"),
            calendarColors = mapOf("a" to "#112233"),
            calendarMailFolders = mapOf("me" to listOf("INBOX", "Rechnungen")),
            defaultEventReminderMinutes = null,
            invitationPreviewIncludeFree = true,
        )
        store.save(preferences)
        assertEquals(preferences, store.load())
    }

    @Test
    fun trustedSenderAllowsRemoteImages() = runBlocking {
        val cache = EncryptedOfflineCache(MemoryStorage())
        // Before markMessageImagesLoaded, an untrusted sender has no image access for this
        // mailbox, UID and uidValidity.
        assertFalse(cache.hasRemoteImageAccess(account, "INBOX", "7", senderTrusted = false, uidValidity = 1))
        cache.markMessageImagesLoaded(account, "INBOX", "7", 1)
        assertTrue(cache.hasRemoteImageAccess(account, "INBOX", "7", senderTrusted = false, uidValidity = 1))
        cache.trustImageSender(account, " News@Example.org ")
        assertEquals(setOf("news@example.org"), cache.trustedImageSenders(account))
    }

    @Test
    fun cachedMailboxAndMessageRoundTrip() = runBlocking {
        val storage = MemoryStorage()
        val cache = EncryptedOfflineCache(storage)
        val snapshot = MailboxSnapshot(
            listOf(Mailbox("INBOX", "Posteingang", 1, MailboxRole.INBOX)),
            listOf(MailMessageSummary("5", "INBOX", "You", "you@example.org", "Hallo", "…", 1_000L, false, true, true, attachmentBytes = 42)),
            uidValidity = 9,
            uidNext = 6,
        )
        cache.saveMailbox(account, snapshot, null)
        assertEquals(snapshot, cache.loadMailbox(account))
        val content = LoadedMessageContent("Text", false, false, listOf(AttachmentSummary("2", "a.pdf", "application/pdf", 10, false)))
        cache.saveMessage(account, "INBOX", "5", content, 9)
        // A second cache over the same storage reads the message back, so the content comes from
        // the stored record and not from state held by the first cache instance. The uidValidity
        // of 9 matches the one saved with the message.
        assertEquals(content, EncryptedOfflineCache(storage).loadMessage(account, "INBOX", "5", 9))
    }

    @Test
    fun corruptedRecordsAreRejected() {
        // Each input is malformed in some way. The decoders throw IllegalStateException instead of
        // returning partial data.
        assertFailsWith<IllegalStateException> { StorageCodec.decodeAccounts("8:accounts-v8" + "5:nope") }
        assertFailsWith<IllegalStateException> { StorageCodec.decodePreferences("15:preferences-v99") }
        assertFailsWith<IllegalStateException> { StorageCodec.decodeStringSet("13:string-set-v1" + "9:100000001") }
    }

    @Test
    fun unreadableTimeZoneRecordBlocksZoneWrites() = runBlocking {
        val storage = MemoryStorage()
        // Plants an unreadable value under the time zone record's storage name, before the store
        // reads it.
        storage.values["ui-user-time-zone-v1"] = "garbage"
        val store = EncryptedPreferencesStore(storage)
        val loaded = store.load()
        // load does not fail on the bad record. It flags the time zone as unreadable and still
        // returns preferences.
        assertTrue(loaded.userTimeZone.unreadable)
        assertFailsWith<IllegalStateException> {
            store.saveIfUnchanged(loaded, loaded.copy(userTimeZone = UserTimeZoneSetting("Europe/Berlin", true)))
        }
        // The refused save wrote nothing: the "preferences" record is still absent.
        assertNull(storage.values["preferences"])
    }

    @Test
    fun sequentialBatchRecordsFailuresAndGoesOn() = runBlocking {
        // The executor fails only for UID "2". error throws an IllegalStateException whose message
        // is "weg".
        val executor = object : AccountMessageActionExecutor {
            override suspend fun execute(account: AccountDraft, mailboxId: String, messageUid: String, action: MailSwipeAction, expectedUidValidity: Long): MessageActionResult {
                if (messageUid == "2") error("weg")
                return MessageActionResult(removed = true, read = false)
            }
            // These members throw whenever they are called.
            override suspend fun setRead(account: AccountDraft, mailboxId: String, messageUid: String, read: Boolean, expectedUidValidity: Long) = error("unused")
            override suspend fun transfer(account: AccountDraft, mailboxId: String, messageUid: String, targetMailboxId: String, move: Boolean, expectedUidValidity: Long) = error("unused")
        }
        // batch sends each UID on its own. A failure is recorded and the loop goes on, so "1" and
        // "3" succeed while "2" fails, and lastFailure keeps the thrown exception.
        val result = executor.batch(account, MailBatchRequest(account.accountKey(), "INBOX", setOf("1", "2", "3"), MailBatchAction.DELETE, 1))
        assertEquals(setOf("1", "3"), result.succeeded)
        assertEquals(setOf("2"), result.failed)
        assertEquals("weg", result.lastFailure?.message)
    }

    @Test
    fun signInNeedsARealClientId() {
        // The authorization constructors check the client ID: the default constant and the bare
        // "client" are refused with IllegalArgumentException, while the other two forms are
        // accepted.
        assertFailsWith<IllegalArgumentException> { de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization(DEFAULT_MICROSOFT_MAIL_CLIENT_ID) }
        de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization("0F1E2D3C-4B5A-6978-8796-A5B4C3D2E1F0")
        assertFailsWith<IllegalArgumentException> { de.teltedex.caldavmail.protocol.GoogleMailAuthorization("client", "secret") }
        de.teltedex.caldavmail.protocol.GoogleMailAuthorization("123-abc.apps.googleusercontent.com", "secret")
    }
}
