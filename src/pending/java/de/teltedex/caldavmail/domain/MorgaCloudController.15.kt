package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val vaultStateStore: MorgaVaultStateStore,
) {
    suspend fun synchronizeVault(session: MorgaCloudSession): MorgaVaultSyncResult =
        synchronizeVault(session, resolutions = emptyMap())

    // Runs under the shared sync lock so only one vault synchronization is active at a time.
    internal suspend fun synchronizeVault(
        session: MorgaCloudSession,
        resolutions: Map<String, VaultConflictResolution>,
    ): MorgaVaultSyncResult = cloudVaultSyncMutex.withLock {
        val current = freshSession(session)
        // State saved for another user counts as missing, forcing a new sign-in rather than using
        // that user's key.
        val state = vaultStateStore.load()
            ?.takeIf { it.userId == current.userId }
            ?: error("Der Cloud-Tresor ist auf diesem Gerät noch nicht entsperrt. Bitte neu anmelden.")
        // A revision of zero or less means the password unlock has not happened yet, so sync is
        // refused until it has.
        check(state.revision > 0L) {
            "Bitte den allgemeinen Cloud-Tresor zuerst mit dem Passwort entsperren."
        }
        val remote = service.downloadVault(current)
            ?: error("Der Cloud-Tresor wurde auf dem Server nicht gefunden.")
        // The remote vault must match the local key's vault id; otherwise nothing is merged.
        require(remote.cipher.vaultId == state.vaultId) {
            "Der Cloud-Tresor passt nicht zum lokalen Schlüssel."
        }
        val local = localSnapshot(current.userId)
        synchronizeKnownVault(
            session = current,
            state = state,
            remote = remote,
            localSnapshot = local,
            resolutions = resolutions,
        )
    }
}
