/*
 * Hands out Google Mail access tokens per account, reusing a cached token until shortly before it
 * expires and otherwise exchanging the stored refresh token for a new one. Callers are grouped by
 * the trimmed, lowercased account key, and each key gets one State whose lock covers the load, the
 * cache check, the refresh and the store update. Two same-key callers in this process therefore
 * never refresh at once. A refreshed token is cached only after the rotated refresh token has been
 * written back to the store.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.GoogleMailAuthorization
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking

/** An account cannot safely heal one Google rotation while a second same-key caller presents the old refresh token. */
internal object GoogleMailAccessTokens {
    private class Cached(
        val credentials: GoogleMailCredentials,
        val token: String,
        val expiresAt: Long
    )

    private class State {
        var cached: Cached? = null
    }
    private val accounts = ConcurrentHashMap<String, State>()

    fun get(draft: AccountDraft): String {
        val key = accountKey(draft).trim().lowercase()
        val state = accounts.computeIfAbsent(key) { State() }
        return synchronized(state) {
            runBlocking {
                val store = GoogleMailCredentialStore(platformSecureTextStorage())
                val identity = draft.username.ifBlank { draft.emailAddress }
                // Fails when nothing is stored for the key, or when the stored credentials belong
                // to an identity other than the username, or the email address if the username is
                // blank.
                var credentials = store.load(key)?.takeIf { it.matches(identity) }
                    ?: throw IOException("Bitte erneut bei Google anmelden.")
                // Monotonic milliseconds, so changes to the wall clock cannot stretch or shorten a
                // cached token's lifetime.
                val now = System.nanoTime() / 1_000_000
                state.cached?.takeIf {
                    // A cached token counts only while unexpired and issued for exactly the
                    // credentials now stored, so changed or rotated credentials force a refresh.
                    it.expiresAt > now &&
                        it.credentials.clientId == credentials.clientId &&
                        it.credentials.clientSecret == credentials.clientSecret &&
                        it.credentials.refreshToken == credentials.refreshToken &&
                        it.credentials.matches(credentials.emailAddress)
                }?.let { return@runBlocking it.token }
                // Cleared first so a failed refresh leaves no stale entry behind.
                state.cached = null
                val tokens = GoogleMailAuthorization(credentials.clientId, credentials.clientSecret)
                    .refresh(credentials.refreshToken)
                val rotated = tokens.refreshToken()
                // False means the stored credentials no longer match the ones loaded above, so the
                // new tokens are not cached.
                if (!store.replaceAfterRefresh(key, credentials, rotated)) {
                    throw IOException("Die Google-Anmeldung hat sich geändert.")
                }
                credentials = GoogleMailCredentials(
                    credentials.clientId, credentials.clientSecret, rotated, credentials.emailAddress
                )
                // Expiry is moved 60 s early, so 3600 s becomes now + 3,540,000 ms; anything under
                // 60 s gives now, and the next call refreshes.
                state.cached = Cached(
                    credentials,
                    tokens.accessToken(),
                    now + (tokens.expiresInSeconds() - 60).coerceAtLeast(0) * 1_000L
                )
                tokens.accessToken()
            }
        }
    }
}
