/*
 * Caches mailbox snapshots, message bodies, remote-image trust lists and per-folder UID manifests
 * in a string key-value storage. Each key is a prefix plus a hash of an account namespace, folder,
 * UIDVALIDITY and UID. Every storage write and delete runs under one mutation mutex, so
 * read-modify-write sequences on shared sets and the inbox blob don't interleave. Message bodies
 * also pass through an in-memory LRU map with its own mutex, bounded by entry count and estimated
 * bytes. The unread widget is refreshed only after the mutation lock is released, and only when
 * the inbox blob was written.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class EncryptedOfflineCache(
    private val storage: SecureTextStorage,
) : OfflineCache {
    /**
     * Held across each read and its following write, so two concurrent additions to a manifest or
     * trust set can't overwrite each other; Kotlin's Mutex is not reentrant, so code under it must
     * call only lock-free helpers such as loadMailbox.
     */
    private val mutationMutex = Mutex()
    /**
     * Holds one entry per message key that has a caller inside withMessageLoad; the entry is
     * removed when its caller count reaches zero.
     */
    private val messageLoads = mutableMapOf<String, MessageLoad>()
    /**
     * Guards messageLoads and every callers counter, and is never held while a load lambda runs.
     */
    private val messageLoadsMutex = Mutex()
    private val memoryMutex = Mutex()
    /**
     * Insertion order doubles as recency order: hits are re-inserted, so the first key is always
     * the least recently used.
     */
    private val memoryMessages = LinkedHashMap<String, MemoryMessage>()
    /**
     * Sum of the bytes of all entries in memoryMessages, adjusted on every insert and removal
     * under memoryMutex.
     */
    private var memoryMessageBytes = 0

    /**
     * Runs load calls for the same account, folder, UID and UIDVALIDITY one at a time, while
     * different messages proceed in parallel.
     */
    override suspend fun <T> withMessageLoad(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
        load: suspend () -> T,
    ): T {
        val key = messageKey(account, mailboxId, messageUid, uidValidity)
        val messageLoad = messageLoadsMutex.withLock {
            // The count is raised before the map lock is released, so a finishing caller can't
            // remove the entry between this lookup and locking its mutex.
            messageLoads.getOrPut(key) { MessageLoad() }.also { it.callers++ }
        }
        return try {
            messageLoad.mutex.withLock { load() }
        } finally {
            // NonCancellable lets the decrement run even when the coroutine was cancelled;
            // otherwise the entry would stay in the map with a stale count.
            withContext(NonCancellable) {
                messageLoadsMutex.withLock {
                    // Example: two callers raise the count to 2; the first to finish leaves 1 and
                    // keeps the entry, the second leaves 0 and removes it.
                    messageLoad.callers--
                    if (messageLoad.callers == 0) messageLoads.remove(key)
                }
            }
        }
    }

    /**
     * A null mailboxId means the inbox; the versioned key is always tried first.
     */
    override suspend fun loadMailbox(
        account: AccountDraft,
        mailboxId: String?,
    ): MailboxSnapshot? {
        val raw = storage.read(mailboxKey(account, mailboxId))
        if (raw != null) return StorageCodec.decodeMailbox(raw)

        // Fall back to the legacy email-derived key, which only exists for the default inbox of an
        // account without mailbox overrides whose namespace is the plain email address.
        if (mailboxId != null || account.mailboxOverrides.isNotEmpty()) return null
        // The namespace equals the lowercased email only when the lowercased account key matches
        // it trimmed; any other account key becomes a prefix and rules out the legacy blob.
        if (cacheAccountNamespace(account) != account.emailAddress.lowercase()) return null
        val legacy = storage.read(legacyMailboxKey(account)) ?: return null
        return StorageCodec.decodeMailbox(legacy)
    }

    /**
     * An inbox save writes the inbox directly. A folder save writes its own blob and may then copy
     * the folder list into the inbox blob.
     */
    override suspend fun saveMailbox(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        mailboxId: String?,
        countsFromServer: Boolean,
    ) {
        // Serialize the folder write with the cross-folder INBOX summary.
        // The widget is refreshed only after the mutex is released.
        val inboxChanged = mutationMutex.withLock {
            if (mailboxId == null) {
                writeInbox(account, snapshot)
                return@withLock true
            }
            storage.write(mailboxKey(account, mailboxId), StorageCodec.encodeMailbox(snapshot))

            // Counts not from the server, or a negative unread count, leave the inbox untouched
            // and skip the widget refresh.
            val incomingInbox = snapshot.inboxFor(account)
                ?.takeIf { countsFromServer && it.unreadCount >= 0 } ?: return@withLock false
            // Called with mutationMutex held; loadMailbox takes no lock, so this doesn't deadlock.
            val existingSnapshot = loadMailbox(account)
                ?.takeIf { it.inboxFor(account) != null }

            // Preserve every cached message and replace only the mailbox metadata.
            val combinedInbox = existingSnapshot
                ?.copy(mailboxes = snapshot.mailboxes)
                ?: MailboxSnapshot(mailboxes = snapshot.mailboxes, messages = emptyList())

            // Skip the inbox write when its unread count is unchanged.
            val existingInbox = existingSnapshot?.inboxFor(account)
            // Example: cached inbox unread 5 and incoming 5 means no write and no refresh;
            // incoming 6 writes the cached messages with the new mailbox list. Without a cached
            // inbox, the written blob has an empty message list.
            val shouldWriteInbox = existingInbox == null || existingInbox.unreadCount != incomingInbox.unreadCount
            if (shouldWriteInbox) {
                storage.write(mailboxKey(account, null), StorageCodec.encodeMailbox(combinedInbox))
                true
            } else {
                false
            }
        }
        if (!inboxChanged) return
        refreshUnreadMailWidget()
    }

    /**
     * Compare-and-set on the inbox: the fresh read is compared by equality with previous under the
     * lock. A null previous matches only when no inbox blob is found. If another writer got in
     * first, false is returned and the newer blob stays.
     */
    override suspend fun saveInboxIfUnchanged(
        account: AccountDraft,
        previous: MailboxSnapshot?,
        snapshot: MailboxSnapshot,
    ): Boolean {
        val saved = mutationMutex.withLock {
            // Only write when the cached inbox still equals the caller's baseline.
            if (loadMailbox(account) != previous) return@withLock false
            writeInbox(account, snapshot)
            true
        }
        if (saved) refreshUnreadMailWidget()
        return saved
    }

    /**
     * Applies a read flag to the given IDs inside the cached snapshot selected by cacheMailboxId;
     * the mailboxId and uidValidity passed to withReadStatus are separate from that cache
     * selector.
     */
    override suspend fun updateReadStatus(
        account: AccountDraft,
        cacheMailboxId: String?,
        mailboxId: String,
        uidValidity: Long,
        ids: Set<String>,
        read: Boolean,
    ) {
        val written = mutationMutex.withLock {
            val snapshot = loadMailbox(account, cacheMailboxId) ?: return@withLock false
            val updated = snapshot.withReadStatus(mailboxId, uidValidity, ids, read)
            // Nothing changed: skip the write and the widget refresh.
            if (updated === snapshot) return@withLock false
            if (cacheMailboxId == null) {
                writeInbox(account, updated)
            } else {
                storage.write(mailboxKey(account, cacheMailboxId), StorageCodec.encodeMailbox(updated))
            }
            true
        }
        // Only the inbox blob feeds the widget, so writes to other folders don't refresh it.
        if (!written || cacheMailboxId != null) return
        refreshUnreadMailWidget()
    }

    /**
     * Callers must hold mutationMutex. Deleting the legacy email-keyed blob stops loadMailbox's
     * fallback from ever returning it once a versioned inbox exists.
     */
    private suspend fun writeInbox(account: AccountDraft, snapshot: MailboxSnapshot) {
        storage.write(mailboxKey(account, null), StorageCodec.encodeMailbox(snapshot))
        // The legacy key only belongs to accounts whose namespace is the plain email address.
        if (cacheAccountNamespace(account) == account.emailAddress.lowercase()) {
            storage.delete(legacyMailboxKey(account))
        }
    }

    /**
     * Checks memory first, then storage. Decoding and re-encoding run on Dispatchers.Default to
     * keep CPU work off the caller's dispatcher.
     */
    override suspend fun loadMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): LoadedMessageContent? {
        val key = messageKey(account, mailboxId, messageUid, uidValidity)
        memoryMessage(key)?.let { return it }

        val encoded = storage.read(key) ?: return null
        val decoded = withContext(Dispatchers.Default) { decodedMessage(encoded) }
        val migrated = migrateLegacyMessageResources(decoded)
        // Store the migrated form back when migration changed the content.
        val stored = if (migrated == decoded) {
            encoded
        } else {
            withContext(Dispatchers.Default) { compactMessage(migrated) }
                .also { compact -> mutationMutex.withLock { storage.write(key, compact) } }
        }
        // The byte estimate is string length times two, since a JVM char is two bytes; a
        // 1,000-character blob counts as 2,000 bytes.
        rememberMessage(key, migrated, stored.length * 2)
        return migrated
    }

    override suspend fun saveMessage(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        content: LoadedMessageContent,
        uidValidity: Long,
    ) {
        val key = messageKey(account, mailboxId, messageUid, uidValidity)
        // Encoding happens before taking the lock, so the mutex isn't held during CPU work.
        val encoded = withContext(Dispatchers.Default) { encodedMessage(content) }
        mutationMutex.withLock {
            storage.write(key, encoded)
            // Record the UID in the folder's manifest under the same lock as the other cache mutations.
            val manifestKey = messageManifestKey(account, mailboxId, uidValidity)
            val cachedUids = storage.read(manifestKey)
                ?.let { StorageCodec.decodeStringSet(it) }
                .orEmpty()
            // Set addition makes re-saving a cached UID leave the manifest contents unchanged.
            val updatedUids = cachedUids + messageUid
            storage.write(manifestKey, StorageCodec.encodeStringSet(updatedUids))
        }
        rememberMessage(key, content, encoded.length * 2)
    }

    /**
     * Reads without the lock; a missing manifest yields an empty set.
     */
    override suspend fun cachedMessageUids(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
    ): Set<String> = storage.read(
        messageManifestKey(
            account = account,
            mailboxId = mailboxId,
            uidValidity = uidValidity,
        ),
    )
        ?.let(StorageCodec::decodeStringSet).orEmpty()

    /**
     * Prunes one folder generation to the live UIDs. Example: cached {1,2,3} and live {2,4}
     * deletes bodies 1 and 3 and stores manifest {2}; UID 4 isn't added because it was never
     * cached.
     */
    override suspend fun retainMessages(
        account: AccountDraft,
        mailboxId: String,
        liveMessageUids: Set<String>,
        uidValidity: Long,
    ) {
        val removedUids = mutationMutex.withLock {
            val manifestKey = messageManifestKey(account, mailboxId, uidValidity)
            val cachedUids = storage.read(manifestKey)
                ?.let { StorageCodec.decodeStringSet(it) }
                .orEmpty()
            val removedUids = cachedUids - liveMessageUids
            for (removedUid in removedUids) {
                storage.delete(messageKey(account, mailboxId, removedUid, uidValidity))
            }

            val retainedUids = cachedUids.intersect(liveMessageUids)
            // An empty manifest is deleted rather than stored as an empty set.
            if (retainedUids.isEmpty()) {
                storage.delete(manifestKey)
            } else {
                storage.write(manifestKey, StorageCodec.encodeStringSet(retainedUids))
            }

            // Drop image approvals for messages that are no longer live.
            val imageUidsKey = messageImagesLoadedKey(account, mailboxId, uidValidity)
            val imageApprovedUids = storage.read(imageUidsKey)
                ?.let(StorageCodec::decodeStringSet)
                .orEmpty()
            val retainedImageUids = imageApprovedUids.intersect(liveMessageUids)
            if (retainedImageUids.isEmpty()) {
                storage.delete(imageUidsKey)
            } else {
                storage.write(imageUidsKey, StorageCodec.encodeStringSet(retainedImageUids))
            }
            removedUids
        }
        if (removedUids.isEmpty()) return

        // Taken only after mutationMutex is released, so the two locks are not nested here. Only
        // UIDs that were in the manifest are purged from memory.
        memoryMutex.withLock {
            for (removedUid in removedUids) {
                memoryMessages.remove(messageKey(account, mailboxId, removedUid, uidValidity))?.let { removed ->
                    memoryMessageBytes -= removed.bytes
                }
            }
        }
    }

    override suspend fun trustedImageSenders(account: AccountDraft): Set<String> =
        storage.read(trustedImageSendersKey(account))
            ?.let(StorageCodec::decodeStringSet).orEmpty()

    override suspend fun trustImageSender(account: AccountDraft, senderAddress: String) {
        val normalizedSender = senderAddress.trim().lowercase()
        // Blank senders are ignored.
        if (normalizedSender.isEmpty()) return
        mutationMutex.withLock {
            // Read-modify-write under the mutation lock so concurrent trust writes are not lost.
            val key = trustedImageSendersKey(account)
            val trustedSenders = storage.read(key)?.let(StorageCodec::decodeStringSet).orEmpty() + normalizedSender
            storage.write(key, StorageCodec.encodeStringSet(trustedSenders))
        }
    }

    /**
     * The key normalizes the sender the same way trustImageProvider does, so lookups match
     * regardless of case or surrounding spaces.
     */
    override suspend fun trustedImageProviders(account: AccountDraft, senderAddress: String): Set<String> =
        storage.read(trustedImageProvidersKey(account, senderAddress))
            ?.let(StorageCodec::decodeStringSet).orEmpty()

    override suspend fun trustImageProvider(account: AccountDraft, senderAddress: String, domain: String) {
        // require throws IllegalArgumentException before any lock is taken or anything is written.
        require(senderAddress.isNotBlank())
        val normalizedDomain = domain.trim().lowercase()
        // Validate the domain before anything is written.
        require(normalizedDomain.matches(Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?)+")))
        mutationMutex.withLock {
            // Read-modify-write under the mutation lock so concurrent trust writes are not lost.
            val key = trustedImageProvidersKey(account, senderAddress)
            val trustedDomains = storage.read(key)?.let(StorageCodec::decodeStringSet).orEmpty() + normalizedDomain
            storage.write(key, StorageCodec.encodeStringSet(trustedDomains))
        }
    }

    /**
     * Reads without the lock; retainMessages later narrows this set to live UIDs.
     */
    override suspend fun approvedRemoteImageUids(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
    ): Set<String> = storage.read(
        messageImagesLoadedKey(account, mailboxId, uidValidity),
    )
        ?.let(StorageCodec::decodeStringSet).orEmpty()

    /**
     * Delegates to the OfflineCache default implementation.
     */
    override suspend fun messageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): Boolean = super.messageImagesLoaded(account, mailboxId, messageUid, uidValidity)

    override suspend fun markMessageImagesLoaded(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ) {
        mutationMutex.withLock {
            // Add the UID to the freshly read approval set.
            val key = messageImagesLoadedKey(account, mailboxId, uidValidity)
            val approvedUids = storage.read(key)
                ?.let { StorageCodec.decodeStringSet(it) }
                .orEmpty() + messageUid
            storage.write(key, StorageCodec.encodeStringSet(approvedUids))
        }
    }

    private fun cacheAccountNamespace(account: AccountDraft): String {
        val emailAddress = account.emailAddress.lowercase()
        val storedAddress = account.accountKey().lowercase()
        return if (storedAddress == emailAddress.trim()) emailAddress else "$storedAddress$emailAddress"
    }

    // Versioned key; mailbox overrides are part of the hashed input, so a changed folder mapping
    // reads a separate blob.
    private fun mailboxKey(account: AccountDraft, mailboxId: String?): String {
        val namespace = cacheAccountNamespace(account)
        // The inbox uses a fixed placeholder id in the hashed input.
        val logicalMailboxId = mailboxId ?: "__inbox__"
        val logicalKey = "$namespace$logicalMailboxId"
        val orderedOverrides = account.mailboxOverrides
            .takeIf { it.isNotEmpty() }
            ?.let(::encodeMailboxOverrides)
        val suffix = orderedOverrides?.let { "$logicalKey$it" } ?: logicalKey
        return "mailbox-v2-${secureStorageKeyHash(suffix)}"
    }

    private fun legacyMailboxKey(account: AccountDraft): String =
        "mailbox-${secureStorageKeyHash(account.emailAddress.lowercase())}"

    /**
     * Every non-positive UIDVALIDITY shares the unversioned namespace.
     */
    private fun messageNamespace(account: AccountDraft, mailboxId: String, uidValidity: Long): String {
        val accountMailbox = "${cacheAccountNamespace(account)}$mailboxId"
        // A positive UIDVALIDITY gives each server generation of the folder its own key space.
        return if (uidValidity > 0L) "$accountMailbox$uidValidity" else accountMailbox
    }

    // A replaced UIDVALIDITY produces a new key space.
    private fun messageKey(
        account: AccountDraft,
        mailboxId: String,
        messageUid: String,
        uidValidity: Long,
    ): String = "message-${
        secureStorageKeyHash(messageNamespace(account, mailboxId, uidValidity)
            .plus("").plus(messageUid))
    }"

    /**
     * Uses the same namespace as messageKey without a UID, so one manifest lists every cached body
     * of a folder generation.
     */
    private fun messageManifestKey(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
    ): String = "message-manifest-${secureStorageKeyHash(messageNamespace(account, mailboxId, uidValidity))}"

    /**
     * One trust set per account namespace, shared by all folders.
     */
    private fun trustedImageSendersKey(account: AccountDraft): String =
        "trusted-image-senders-${secureStorageKeyHash(cacheAccountNamespace(account))}"

    /**
     * One domain set per account and normalized sender.
     */
    private fun trustedImageProvidersKey(account: AccountDraft, senderAddress: String): String =
        "trusted-image-providers-${
            secureStorageKeyHash("${cacheAccountNamespace(account)}${senderAddress.trim().lowercase()}")
        }"

    private fun messageImagesLoadedKey(
        account: AccountDraft,
        mailboxId: String,
        uidValidity: Long,
    ): String = "message-images-loaded-${secureStorageKeyHash(messageNamespace(account, mailboxId, uidValidity))}"

    /**
     * A hit moves the entry to the end; a miss returns null and leaves the map unchanged.
     */
    private suspend fun memoryMessage(key: String): LoadedMessageContent? = memoryMutex.withLock {
        // Re-insert the entry to mark it as most recently used.
        memoryMessages.remove(key)?.let { entry ->
            memoryMessages[key] = entry
            entry.content
        }
    }

    private suspend fun rememberMessage(key: String, content: LoadedMessageContent, bytes: Int) {
        memoryMutex.withLock {
            // Removing the old entry first keeps a replaced key from being counted twice.
            memoryMessages.remove(key)?.let { memoryMessageBytes -= it.bytes }
            val entry = MemoryMessage(content, bytes.coerceAtLeast(0))
            memoryMessages[key] = entry
            memoryMessageBytes += entry.bytes
            // Evict the least recently used entries until both limits hold.
            while (memoryMessages.size > MAX_MEMORY_MESSAGES || memoryMessageBytes > MAX_MEMORY_MESSAGE_BYTES) {
                val oldestKey = memoryMessages.keys.firstOrNull() ?: break
                memoryMessages.remove(oldestKey)?.let { memoryMessageBytes -= it.bytes }
            }
        }
    }

    /**
     * bytes is the estimate recorded at insertion and subtracted exactly once when the entry
     * leaves the map.
     */
    private data class MemoryMessage(
        val content: LoadedMessageContent,
        val bytes: Int,
    )

    /**
     * callers counts coroutines between registration and cleanup in withMessageLoad, not only the
     * one holding mutex.
     */
    private class MessageLoad(
        val mutex: Mutex = Mutex(),
        var callers: Int = 0,
    )

    private companion object {
        const val MAX_MEMORY_MESSAGES = 64
        /**
         * 64 * 1024 * 1024 = 67,108,864 bytes.
         */
        const val MAX_MEMORY_MESSAGE_BYTES = 64 * 1024 * 1024
    }
}

/**
 * Kept as a plain function so loadMessage can run it inside a Dispatchers.Default block.
 */
private fun decodedMessage(raw: String): LoadedMessageContent = StorageCodec.decodeMessage(raw)

private fun encodedMessage(content: LoadedMessageContent): String = StorageCodec.encodeMessage(content)

/** The migrated content holds image keys instead of inline data, so its encoding is the shorter one. */
private fun compactMessage(content: LoadedMessageContent): String = StorageCodec.encodeMessage(content)
