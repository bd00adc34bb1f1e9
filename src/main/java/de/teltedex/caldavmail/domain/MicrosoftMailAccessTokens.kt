/*
 * Hands out Microsoft mail access tokens per account and caches each token in memory until shortly
 * before it expires. get loads the stored credentials and reuses the cached token only while it is
 * unexpired and still belongs to the same client id and refresh token. Otherwise it refreshes
 * through MicrosoftMailAuthorization and writes the new refresh token back through the store.
 * Calls for the same account key are serialized on that account's state object, while different
 * accounts proceed independently.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

internal object MicrosoftMailAccessTokens {

    /**
     * One state object per account key, created lazily on first use.
     */
    private val accounts = ConcurrentHashMap<String, AccountState>()

    fun get(accountKey: String, emailAddress: String): String {
        val account = accounts.computeIfAbsent(accountKey) { AccountState() }
        // The per-account lock stops two callers from refreshing the same refresh token at once,
        // and runBlocking keeps the suspend calls inside that lock.
        synchronized(account) {
            return runBlocking {
                val storage = MicrosoftMailCredentialStore(platformSecureTextStorage())
                val credentials = storage.load(accountKey)
                    ?.takeIf { it.matches(emailAddress) }
                    ?: throw IOException("Bitte erneut bei Microsoft anmelden.")
                // Monotonic milliseconds, so cache expiry is unaffected by wall-clock changes.
                val now = System.nanoTime() / 1_000_000
                account.cached?.takeIf { cached ->
                    cached.expiresAt > now &&
                        cached.credentials.clientId == credentials.clientId &&
                        cached.credentials.refreshToken == credentials.refreshToken
                }?.let { return@runBlocking it.accessToken }
                // Cleared before refreshing so a failed refresh leaves no stale token behind.
                account.cached = null
                val tokens = MicrosoftMailAuthorization(credentials.clientId)
                    .refresh(credentials.refreshToken)
                val replaced = storage.replaceAfterRefresh(
                    accountKey = accountKey,
                    expected = credentials,
                    refreshToken = tokens.refreshToken(),
                )
                // False means the stored credentials changed since they were loaded, so the fresh
                // token is discarded instead of cached.
                if (!replaced) {
                    throw IOException("Die Microsoft-Anmeldung hat sich geändert.")
                }
                // Example: an expiresIn of 3600 s gives expiresAt = now + 3,540,000 ms, while 30 s
                // clamps to 0, so expiresAt equals now and the next call refreshes again.
                account.cached = Cached(
                    credentials = MicrosoftMailCredentials(
                        clientId = credentials.clientId,
                        emailAddress = credentials.emailAddress,
                        refreshToken = tokens.refreshToken(),
                    ),
                    accessToken = tokens.accessToken(),
                    // Treat the token as expired one minute early.
                    expiresAt = now + (tokens.expiresInSeconds() - 60).coerceAtLeast(0) * 1_000,
                )
                tokens.accessToken()
            }
        }
    }

    private class AccountState {

        var cached: Cached? = null
    }

    private class Cached(
        val credentials: MicrosoftMailCredentials,
        val accessToken: String,
        val expiresAt: Long,
    )
}
