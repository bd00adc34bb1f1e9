/*
 * Persists one OAuth record per account in SecureTextStorage, keyed by the prefix plus a hash of
 * the trimmed, lowercased account key. Subclasses turn credentials into string fields and back,
 * and define when two authorizations match and how a refresh changes them. Each record is packed
 * by CollectionFields as the normalized key followed by those fields. Every public operation holds
 * one mutex, so reads, writes and removals never interleave.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shared secure storage for provider OAuth records.
 *
 * The normalized account key is part of each record and is verified on every
 * read. This binds the stored material to its account.
 */
abstract class MailOAuthCredentialStore<T : Any>(
    private val storage: SecureTextStorage,
    private val prefix: String,
) {
    protected abstract fun encode(credentials: T): List<String>
    protected abstract fun decode(fields: List<String>): T
    protected abstract fun sameAuthorization(current: T, expected: T): Boolean
    protected abstract fun refreshed(current: T, refreshToken: String): T

    suspend fun load(accountKey: String): T? = mutex.withLock { read(accountKey) }

    suspend fun save(accountKey: String, credentials: T) = mutex.withLock {
        write(accountKey, credentials)
    }

    suspend fun remove(accountKey: String) = mutex.withLock {
        storage.delete(key(accountKey))
    }

    /**
     * Replaces the stored tokens only while the expected authorization is still
     * current. A concurrent removal or replacement keeps the newer record.
     */
    suspend fun replaceAfterRefresh(
        accountKey: String,
        expected: T,
        refreshToken: String
    ): Boolean = mutex.withLock {
        // A missing record means the account was removed meanwhile, so the refresh result is
        // dropped.
        val current = read(accountKey) ?: return@withLock false
        if (!sameAuthorization(current, expected)) return@withLock false
        val updated = refreshed(current, refreshToken)
        // Comparing encoded fields skips a storage write when the refresh changed nothing.
        if (encode(current) != encode(updated)) write(accountKey, updated)
        true
    }

    private fun normalized(accountKey: String) = accountKey.trim().lowercase()

    private fun key(accountKey: String): String =
        "$prefix-${secureStorageKeyHash(normalized(accountKey))}"

    private suspend fun read(accountKey: String): T? {
        val encoded = storage.read(key(accountKey))?.let(CollectionFields::decode)
            ?: return null
        // Throws IllegalArgumentException if the record is empty or its leading key differs from
        // the requested one, so a record is never returned for another account.
        require(encoded.firstOrNull() == normalized(accountKey))
        return decode(encoded.drop(1))
    }

    private suspend fun write(accountKey: String, credentials: T) {
        storage.write(
            key(accountKey),
            CollectionFields.encode(
                normalized(accountKey),
                *encode(credentials).toTypedArray()
            )
        )
    }

    private companion object {
        /**
         * The companion holds the mutex, so every store instance and subclass shares it, whatever
         * its prefix.
         */
        val mutex = Mutex()
    }
}

fun AccountDraft.requiresMailOAuthAuthorization(
    stored: AccountDraft?,
    linked: Boolean,
): Boolean {
    // A non-OAuth draft, or one already linked, never needs authorization.
    if (authentication != AccountAuthentication.OAUTH2 || linked) {
        return false
    }

    return stored == null ||
        stored.provider != provider ||
        stored.authentication != authentication ||
        stored.accountKey().equals(accountKey(), ignoreCase = true).not() ||
        stored.emailAddress.trim().equals(emailAddress.trim(), ignoreCase = true).not() ||
        stored.username.ifBlank { stored.emailAddress }.trim()
            .equals(username.ifBlank { emailAddress }.trim(), ignoreCase = true).not()
}
