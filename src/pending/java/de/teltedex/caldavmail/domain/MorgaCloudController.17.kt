package de.teltedex.caldavmail.domain

class MorgaCloudController {

    /**
     * Combines [merged] with this device's [local] list so that entries removed on this device
     * stay removed, unless the merged side changed them since [base].
     */
    private fun <T, K> keepDeviceRemovals(
        base: List<T>,
        local: List<T>,
        merged: List<T>,
        key: (T) -> K,
    ): List<T> {
        // associateBy keeps the last entry per key, so earlier duplicates are dropped from all
        // three maps.
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val mergedByKey = merged.associateBy(key)
        // Result order follows local entries first, then keys only the merged side has.
        return (localByKey.keys + mergedByKey.keys).mapNotNull { accountKey ->
            val mergedAccount = mergedByKey[accountKey]
            when {
                // Present on this device: the merged copy wins, falling back to the local one.
                accountKey in localByKey ->
                    mergedAccount ?: localByKey[accountKey]
                // Absent here: this device deleted it. Only a change against the base version
                // brings it back; one identical to the base version is that same deletion.
                mergedAccount == null -> null
                // Also keeps entries that are new on the merged side, since a key missing from
                // base never equals the merged value.
                baseByKey[accountKey] != mergedAccount -> mergedAccount
                else -> null
            }
        }
    }

    /**
     * Merges the [local] and [remote] snapshots against [base]: accounts, CardDAV accounts and
     * preferences (without device calendar selections), on top of [remote].
     *
     * Local accounts whose base version was a combined account are first rebuilt from their
     * CalDAV and mail halves so they compare against the vault's records.
     */
    private fun mergeVaultChanges(
        base: MorgaVaultSnapshot,
        local: MorgaVaultSnapshot,
        remote: MorgaVaultSnapshot,
        policy: VaultPreferencePolicy,
        merge: VaultSnapshotMerge,
    ): MorgaVaultSnapshot {
        // Keys are compared case-insensitively, so accounts differing only in case count as one.
        val baseByKey = base.accounts.associateBy { accountKey(it).lowercase() }
        val comparableLocal = local.accounts.map { localAccount ->
            val base = baseByKey[accountKey(localAccount).lowercase()]
            when {
                // Without a combined base record there is nothing to rebuild from.
                base == null || !wasCombinedAccount(base) -> localAccount
                // Checked before the blank-URL case, so an account without mail and with a blank
                // calendar URL takes this branch.
                !supportsMail(localAccount) ->
                    // Take the CalDAV connection from this device but keep its display name.
                    withCalDavConnectionOf(base, localAccount).copy(
                        displayName = localAccount.displayName,
                    )
                localAccount.calendarUrl.isBlank() ->
                    // Restore the CalDAV connection from the combined base record.
                    withCalDavConnectionOf(localAccount, base)
                else -> localAccount
            }
        }

        // Starts from remote, so any snapshot field not set below takes the remote value and
        // ignores local.
        return remote.copy(
            accounts = mergeVaultChangesAccounts(
                merge = merge,
                idPrefix = "account",
                base = base.accounts,
                local = comparableLocal,
                remote = remote.accounts,
                key = { accountKey(it).lowercase() },
                fingerprint = { accountFingerprint(it) },
            ),
            cardDavAccounts = mergeVaultChangesAccounts(
                merge = merge,
                idPrefix = "carddav",
                base = base.cardDavAccounts,
                local = local.cardDavAccounts,
                remote = remote.cardDavAccounts,
                key = { it.vaultKey() to it.source().lowercase() },
                fingerprint = { cardDavFingerprint(it) },
            ),
            preferences = merge.preferences(
                base = withoutDeviceCalendarSelections(base.preferences),
                local = withoutDeviceCalendarSelections(local.preferences),
                remote = withoutDeviceCalendarSelections(remote.preferences),
                policy = policy,
            ),
        )
    }
}
