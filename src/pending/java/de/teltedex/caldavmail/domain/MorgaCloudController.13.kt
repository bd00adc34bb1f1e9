package de.teltedex.caldavmail.domain

import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService = MorgaCloudService(),
    private val sessionStore: MorgaCloudSessionStore = MorgaCloudSessionStore(),
    private val preferencesStore: PreferencesStore = PreferencesStore(),
    private val vaultStateStore: MorgaVaultStateStore = MorgaVaultStateStore(),
) {
    suspend fun registerPushToken(token: String): Boolean {
        val normalizedToken = token.trim()
        // Blank or over-2048-character tokens are rejected before any session lookup, so nothing
        // is sent for them.
        if (normalizedToken.isEmpty() || normalizedToken.length > 2048) return false
        val session = sessionStore.load() ?: return false
        // If freshSession yields null, no registration is attempted and false is returned.
        val fresh = freshSession(session) ?: return false
        service.registerPushToken(fresh, normalizedToken)
        return true
    }

    suspend fun isVaultUnlocked(session: MorgaCloudSession): Boolean {
        // An empty plan is not rejected; only a non-empty plan other than "abo" counts as locked.
        if (session.accountPlan.isNotEmpty() && session.accountPlan != "abo") return false
        val state = vaultStateStore.load() ?: return false
        // A revision of 0 counts as locked, as does state saved for another user.
        return state.userId == session.userId && state.revision > 0L
    }

    internal suspend fun localVaultPreferences(): Set<VaultPreference>? {
        val session = sessionStore.load() ?: return null
        return VaultPreferencePolicy.load(preferencesStore, session.userId).local
    }

    // Moves the preference between the local and follow-vault sets; without a session nothing changes.
    internal suspend fun setVaultPreferenceLocal(key: VaultPreference, enabled: Boolean) {
        cloudVaultSyncMutex.withLock {
            val session = sessionStore.load() ?: return@withLock
            val current = VaultPreferencePolicy.load(preferencesStore, session.userId)
            val updated = if (enabled) {
                // Each branch adds the key to one set and removes it from the other, so it never
                // ends up in both.
                VaultPreferencePolicy(local = current.local + key, followVault = current.followVault - key)
            } else {
                VaultPreferencePolicy(local = current.local - key, followVault = current.followVault + key)
            }
            updated.save(preferencesStore, session.userId)
            // Runs after the save and inside the lock, so anyone reacting to the new revision
            // reads the saved sets.
            vaultPreferenceRevision.update { it + 1 }
            vaultSyncRequests.tryEmit(Unit)
        }
    }

}
