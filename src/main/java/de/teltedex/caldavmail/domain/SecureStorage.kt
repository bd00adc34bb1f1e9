/*
 * Creates encrypted account, preference and offline-cache stores on platform secure storage,
 * checks remote-image permission, and hashes storage-key strings.
 */
package de.teltedex.caldavmail.domain

internal fun defaultAccountStore(): AccountStore =
    EncryptedAccountStore(platformSecureTextStorage())

internal fun defaultOfflineCache(): OfflineCache = defaultOfflineCacheInstance

internal fun defaultPreferencesStore(): PreferencesStore =
    EncryptedPreferencesStore(platformSecureTextStorage())

/**
 * Built on first use and then shared, whereas account and preference stores are new on each call.
 */
private val defaultOfflineCacheInstance: OfflineCache by lazy {
    EncryptedOfflineCache(platformSecureTextStorage())
}

internal suspend fun OfflineCache.hasRemoteImageAccess(
    account: AccountDraft,
    mailboxId: String,
    messageUid: String,
    senderTrusted: Boolean,
    uidValidity: Long = 0L,
): Boolean {
    // Trusted senders skip the per-message lookup entirely.
    if (senderTrusted) {
        return true
    }
    return messageImagesLoaded(account, mailboxId, messageUid, uidValidity)
}

/** 64-bit FNV-1a hash of [value], rendered as unsigned hex. */
internal fun secureStorageKeyHash(value: String): String {
    var hash = -3750763034362895579L
    value.forEach { character ->
        hash = hash xor character.code.toLong()
        hash *= 1099511628211L
    }
    // The unsigned conversion keeps a minus sign out of the hex text.
    return hash.toULong().toString(16)
}
