package de.teltedex.caldavmail.domain

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val sessionStore: MorgaCloudSessionStore,
) {
    suspend fun deleteAccount(session: MorgaCloudSession, password: String): Boolean {
        return cloudSessionMutex.withLock {
            // Only the stored session of the same user and device may be used for the deletion.
            val current = sessionStore.load()
                ?.takeIf { it.userId == session.userId && it.deviceId == session.deviceId }
                ?: throw CloudSignInRequired()
            val freshSession = refreshSessionLocked(current)
            // Cancellation must not interrupt this block, so the local session is cleared once the
            // server call returns, even when it reports false.
            withContext(NonCancellable) {
                val deleted = service.deleteAccount(freshSession, password)
                clearLocalSessionLocked()
                deleted
            }
        }
    }

    suspend fun logout(session: MorgaCloudSession) {
        cloudSessionMutex.withLock {
            val current = sessionStore.load() ?: return
            // A stale session for another user or device leaves the stored one untouched.
            if (current.userId != session.userId || current.deviceId != session.deviceId) {
                return
            }
            try {
                val freshSession = refreshSessionLocked(current)
                service.logout(freshSession)
            } catch (exception: Throwable) {
                clearLocalSessionLocked()
                throw exception
            }
            clearLocalSessionLocked()
        }
    }
}
