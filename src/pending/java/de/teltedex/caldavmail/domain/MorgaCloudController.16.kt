package de.teltedex.caldavmail.domain

import java.util.Locale

class MorgaCloudController(
    private val service: MorgaCloudService,
    private val preferencesStore: PreferencesStore,
) {
    /**
     * Merges the remote, local and previously synced vault states, pushes the shared result when it
     * differs from the cloud copy, then commits the new vault state.
     */
    private suspend fun synchronizeKnownVault(
        session: MorgaCloudSession,
        vaultState: MorgaVaultState,
        remoteVault: MorgaRemoteVault,
        local: MorgaVaultSnapshot,
        conflictResolutions: Map<String, VaultConflictResolution>,
        preUnlockedVault: MorgaOpenedVault?,
    ): MorgaVaultSyncResult {
        // A cloud revision below the last committed one fails here before anything is merged.
        check(remoteVault.revision >= vaultState.revision) {
            "Die Revisionsnummer des Cloud-Tresors ist unerwartet zurückgegangen."
        }
        val remote = preUnlockedVault ?: service.openVaultWithKey(
            remoteVault = remoteVault,
            vaultKey = vaultState.vaultKey,
        )
        val remoteSnapshot = MorgaVaultPayloadCodec.decode(remote.plaintext)
        // Round-tripping through the codec puts local in the same form as the decoded remote and
        // base before comparing.
        val normalizedLocal = MorgaVaultPayloadCodec.decode(MorgaVaultPayloadCodec.encode(local))
        // Base fallback order: stored baseline, then the remote copy if its revision is unchanged,
        // then local if its hash matches the last synced hash, else null.
        val base = vaultState.baseline?.let(MorgaVaultPayloadCodec::decode)
            ?: remoteSnapshot.takeIf { remoteVault.revision == vaultState.revision }
            ?: normalizedLocal.takeIf { service.plaintextHash(MorgaVaultPayloadCodec.encode(local)) == vaultState.plaintextHash }
        val merge = VaultSnapshotMerge(remoteVault.revision, conflictResolutions)
        val policy = VaultPreferencePolicy.load(preferencesStore, session.userId)
        // With no known base, only accounts present on both sides enter the base, so an entry on
        // one side only counts as an addition rather than a deletion.
        val sharedBase = base ?: merge.resolve("legacy", remoteSnapshot, normalizedLocal).let { selected ->
            val remoteAccountKeys = remoteSnapshot.accounts.map { it.accountKey().lowercase(Locale.ROOT) }.toSet()
            val localAccountKeys = normalizedLocal.accounts.map { it.accountKey().lowercase(Locale.ROOT) }.toSet()
            val commonAccountKeys = remoteAccountKeys.intersect(localAccountKeys)
            val remoteDavKeys = remoteSnapshot.cardDavAccounts.map { it.source.vaultCardDavIdentity() }.toSet()
            val localDavKeys = normalizedLocal.cardDavAccounts.map { it.source.vaultCardDavIdentity() }.toSet()
            val commonDavKeys = remoteDavKeys.intersect(localDavKeys)
            selected.copy(
                accounts = selected.accounts.filter { it.accountKey().lowercase(Locale.ROOT) in commonAccountKeys },
                cardDavAccounts = selected.cardDavAccounts.filter { it.source.vaultCardDavIdentity() in commonDavKeys },
            )
        }
        val mergedSnapshot = mergeVaultChanges(
            base = sharedBase,
            local = normalizedLocal,
            remote = remoteSnapshot,
            policy = policy,
            merge = merge,
        )
        val baseAccountByKey = sharedBase.accounts.associateBy { it.accountKey().lowercase(Locale.ROOT) }
        val localAccountByKey = normalizedLocal.accounts.associateBy { it.accountKey().lowercase(Locale.ROOT) }
        val syncedAccountByKey = keepDeviceRemovals(sharedBase.accounts, normalizedLocal.accounts, mergedSnapshot.accounts) {
            it.accountKey().lowercase(Locale.ROOT)
        }
        val protectedAccounts = syncedAccountByKey.map { account ->
            val key = account.accountKey().lowercase(Locale.ROOT)
            val localAccount = localAccountByKey[key]
            val baseAccount = baseAccountByKey[key]
            // Only accounts that were combined in the base and still exist locally are narrowed to
            // the device's choice.
            if (localAccount == null || !baseAccount.wasCombinedAccount()) {
                account
            } else if (!localAccount.supportsMail()) {
                account.asCalendarAccount()
            } else if (localAccount.calendarUrl.isBlank()) {
                account.withoutCalDavConnection()
            } else {
                account
            }
        }
        val finalSnapshot = mergedSnapshot.copy(
            accounts = protectedAccounts,
            cardDavAccounts = keepDeviceRemovals(sharedBase.cardDavAccounts, normalizedLocal.cardDavAccounts, mergedSnapshot.cardDavAccounts) {
                it.source.vaultCardDavIdentity()
            },
            activeEmailAddress = local.activeEmailAddress
                .takeIf { active -> mergedSnapshot.accounts.any { it.supportsMail() && it.accountKey().equals(active, ignoreCase = true) } }
                ?: mergedSnapshot.activeEmailAddress,
            preferences = withDevicePreferences(mergedSnapshot.preferences, local.preferences, policy),
        )
        // The cloud receives the shared merge; device-only adjustments stay local.
        val mergedPayload = MorgaVaultPayloadCodec.encode(mergedSnapshot)
        val pushed = mergedPayload != MorgaVaultPayloadCodec.encode(remoteSnapshot)
        val committedRevision = if (pushed) {
            val remoteMetadata = service.encryptVault(vaultState.vaultId, mergedPayload, vaultState.vaultKey)
            requireCurrentAccount(session)
            // The encryption call can suspend, so the account and the local snapshot are
            // re-checked just before uploading; any local edit made meanwhile aborts with the
            // retry key instead of overwriting it.
            check(localSnapshot(session.userId) == local) { "cloud.vault_retry" }
            service.updateVault(session, remoteVault.revision, remoteMetadata)
        } else {
            remoteVault.revision
        }
        // Sets make entry order irrelevant; this flag is true only when the device itself must
        // change.
        val synced = finalSnapshot.preferences != local.preferences ||
            finalSnapshot.accounts.toSet() != local.accounts.toSet() ||
            finalSnapshot.cardDavAccounts.toSet() != local.cardDavAccounts.toSet()
        // Baseline and hash come from the shared merge, not finalSnapshot, so the next sync's base
        // matches what the cloud holds.
        val updatedState = vaultState.copy(
            revision = committedRevision,
            plaintextHash = service.plaintextHash(mergedPayload),
            baseline = mergedPayload,
        )
        commitVaultState(session, updatedState) {
            if (synced) {
                applyVaultSnapshot(session, local, finalSnapshot, policy)
            }
        }
        return MorgaVaultSyncResult(
            session = session,
            snapshot = finalSnapshot,
            vaultRevision = committedRevision,
            status = when {
                // When the device changed and a push also happened, the pulled status wins.
                synced -> "cloud.vault_pulled"
                pushed -> "cloud.vault_pushed"
                else -> "cloud.vault_current"
            },
        )
    }
}
