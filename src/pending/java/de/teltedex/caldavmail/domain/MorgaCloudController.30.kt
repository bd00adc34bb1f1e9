package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class MorgaCloudController(
    private val clients: MorgaCloudRuntimeClients,
    private val sessionStore: MorgaCloudSessionStore,
    private val vaultStateStore: MorgaVaultStateStore,
    private val now: () -> Long,
) {
    suspend fun clearLocalSession() {
        cloudSessionMutex.withLock { clearLocalSessionLocked() }
    }

    /**
     * Caller must hold cloudSessionMutex.
     */
    private suspend fun clearLocalSessionLocked() {
        sessionStore.clear()
        morgaHostedDavStatus.value = null
        morgaCloudIdentityChanges.update { it + 1 }
        vaultStateStore.clear()
    }

    private suspend fun freshSession(session: MorgaCloudSession): MorgaCloudSession {
        // Reload the stored session under the lock; it must still belong to the same user and device.
        return cloudSessionMutex.withLock {
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: error("Die MOrga-Cloud-Anmeldung hat sich geändert. Bitte erneut versuchen.")
            refreshSessionLocked(current)
        }
    }

    private suspend fun refreshSessionLocked(session: MorgaCloudSession): MorgaCloudSession {
        val nowMillis = now()
        if (session.refreshToken.isEmpty()) throw CloudSignInRequired()
        // Refresh early: a token expiring at now + 120 000 ms or sooner is renewed, so one valid
        // for 2 minutes and 1 ms is returned as is.
        if (session.accessExpiresAtEpochMillis > nowMillis + 120_000) return session
        // A refresh token with 30 s or less left requires signing in again.
        if (session.refreshExpiresAtEpochMillis <= nowMillis + 30_000) {
            throw CloudSignInRequired()
        }
        currentCoroutineContext().ensureActive()
        // Once started, the refresh runs to completion even if the caller is cancelled; the
        // following ensureActive then rethrows that cancellation.
        val refreshed = withContext(NonCancellable) { session.refreshed(clients, now) }
        currentCoroutineContext().ensureActive()
        return refreshed
    }
}
