package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 1)
class MorgaCloudController(
    private val service: MorgaCloudService,
    private val preferencesStore: PreferencesStore,
    private val vaultStateStore: MorgaVaultStateStore,
) {
    /**
     * Under the cloud vault lock, creates the remote vault from the local snapshot if none
     * exists yet, or opens the existing one with the password and merges it with local data.
     */
    suspend fun initializeVault(
        session: MorgaCloudSession,
        password: String,
    ): MorgaVaultSyncResult = cloudVaultSyncMutex.withLock {
        requireCurrentAccount(session)
        val vaultSessionId = session.userId
        val local = localSnapshot(vaultSessionId)
        val currentPreferencePolicy = VaultPreferencePolicy.load(
            preferences = preferencesStore,
            userId = vaultSessionId,
        )
        // Merging against empty base and remote preferences, without device calendar selections,
        // gives the canonical form that is encoded and uploaded for a new vault.
        val canonicalLocalPreferences = VaultSnapshotMerge(0L).preferences(
            base = MailPreferences(),
            local = withoutDeviceCalendarSelections(local.preferences),
            remote = MailPreferences(),
            policy = currentPreferencePolicy,
        )
        val canonicalLocal = local.copy(preferences = canonicalLocalPreferences)
        val plaintext = MorgaVaultPayloadCodec.encode(canonicalLocal)
        val remote = service.downloadVault(session)
        if (remote == null) {
            val prepared = service.prepareVault(plaintext, password)
            // Checked again after the suspending download and key preparation, so a change of
            // account meanwhile aborts before anything is created remotely.
            requireCurrentAccount(session)
            val revision = service.createVault(session, prepared)
            commitVaultState(
                session = session,
                state = MorgaVaultState(
                    userId = session.userId,
                    vaultId = prepared.cipher.vaultId,
                    encodedKey = prepared.vaultKey,
                    revision = revision,
                    plaintextHash = prepared.plaintextHash,
                    plaintext = plaintext,
                ),
            )
            MorgaVaultSyncResult(session, local, revision, "cloud.vault_created")
        } else {
            val opened = service.openVaultWithPassword(remote, password)
            val existing = vaultStateStore.load()
                ?.takeIf {
                    // Stored state is reused only for the same user, the same vault id and a
                    // revision above zero. Anything else is handled as a first join and goes
                    // through a full merge.
                    it.userId == session.userId &&
                        it.vaultId == remote.cipher.vaultId &&
                        it.revision > 0L
                }
            if (existing != null) {
                synchronizeKnownVault(
                    session = session,
                    existing = existing,
                    remote = remote,
                    local = local,
                    opened = opened,
                )
            } else {
                val remoteSnapshot = MorgaVaultPayloadCodec.decode(opened.plaintext)
                // A confirmed remote time zone wins. Otherwise the local one is kept.
                val preferredTimeZone = if (remoteSnapshot.preferences.userTimeZone.isConfirmed()) {
                    remoteSnapshot.preferences.userTimeZone
                } else {
                    local.preferences.userTimeZone
                }
                val merged = mergeVaultSnapshots(local, remoteSnapshot)
                    .let {
                        it.copy(
                            preferences = it.preferences.copy(userTimeZone = preferredTimeZone),
                        )
                    }
                // When both sides have confirmed but different time zones, nothing is uploaded.
                // The stored state records the remote revision and plaintext unchanged, while the
                // local zone is kept on this device and the result asks for review.
                if (
                    local.preferences.userTimeZone.isConfirmed() &&
                    remoteSnapshot.preferences.userTimeZone.isConfirmed() &&
                    local.preferences.userTimeZone != remoteSnapshot.preferences.userTimeZone
                ) {
                    val canonicalMerged = merged.copy(
                        preferences = withDevicePreferences(
                            preferences = merged.preferences,
                            devicePreferences = local.preferences,
                            policy = currentPreferencePolicy,
                        ).copy(userTimeZone = local.preferences.userTimeZone),
                    )
                    commitVaultState(
                        session = session,
                        state = MorgaVaultState(
                            userId = session.userId,
                            vaultId = remote.cipher.vaultId,
                            encodedKey = opened.vaultKey,
                            revision = remote.revision,
                            plaintextHash = opened.plaintextHash,
                            plaintext = opened.plaintext,
                        ),
                        apply = { applyVaultSnapshot(session.userId, local, canonicalMerged) },
                    )
                    // Emits without suspending while the lock is held.
                    vaultSyncRequests.tryEmit(Unit)
                    MorgaVaultSyncResult(
                        session = session,
                        snapshot = canonicalMerged,
                        revision = remote.revision,
                        message = "cloud.user_time_zone_review",
                    )
                } else {
                val mergedPlaintext = MorgaVaultPayloadCodec.encode(merged)
                val mergedHash = service.plaintextHash(mergedPlaintext)
                // If the merge leaves the plaintext hash unchanged, no update is sent and the
                // remote revision is kept.
                val nextRevision = if (mergedHash == opened.plaintextHash) {
                    remote.revision
                } else {
                    val updateCipher = service.encryptVault(
                        vaultId = remote.cipher.vaultId,
                        plaintext = mergedPlaintext,
                        encodedKey = opened.vaultKey,
                    )
                    // Same re-check before the update, after the network and crypto calls above.
                    requireCurrentAccount(session)
                    // The revision from the download is passed as the expected revision.
                    service.updateVault(
                        session = session,
                        expectedRevision = remote.revision,
                        cipher = updateCipher,
                    )
                }
                // Device preferences are applied only to the locally stored snapshot. The uploaded
                // plaintext stays the merged form without them.
                val canonicalMerged = merged.copy(
                    preferences = withDevicePreferences(
                        preferences = merged.preferences,
                        devicePreferences = local.preferences,
                        policy = currentPreferencePolicy,
                    ),
                )
                commitVaultState(
                    session = session,
                    state = MorgaVaultState(
                        userId = session.userId,
                        vaultId = remote.cipher.vaultId,
                        encodedKey = opened.vaultKey,
                        revision = nextRevision,
                        plaintextHash = mergedHash,
                        plaintext = mergedPlaintext,
                    ),
                    apply = { applyVaultSnapshot(session.userId, local, canonicalMerged) },
                )
                MorgaVaultSyncResult(session, canonicalMerged, nextRevision, "cloud.vault_merged")
                }
            }
        }
    }

}
