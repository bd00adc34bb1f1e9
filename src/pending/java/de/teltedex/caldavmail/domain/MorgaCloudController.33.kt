package de.teltedex.caldavmail.domain

import java.util.Locale

class MorgaCloudController(
    private val accountStore: AccountStore,
    private val preferencesStore: PreferencesStore,
    private val vaultAddressBookRepository: (String) -> AddressBookRepository,
) {
    suspend fun applyVaultSnapshot(
        userId: String,
        local: MorgaVaultSnapshot,
        merged: MorgaVaultSnapshot,
    ) {
        // The snapshot comparison runs first, and && skips saveIfUnchanged when it fails, so
        // preferences are written only if nothing changed locally since the snapshot was taken.
        val currentPreferencesMatch = localSnapshot(userId) == local &&
            preferencesStore.saveIfUnchanged(local.preferences, merged.preferences)
        check(currentPreferencesMatch) {
            "Die lokalen Einstellungen wurden während des Abgleichs geändert. Bitte erneut abgleichen."
        }
        val accountsApplied = accountStore.applyVaultAccounts(local.accounts, merged.accounts)
        check(accountsApplied) { "cloud.vault_retry" }

        val repository = vaultAddressBookRepository(userId)
        val deviceRepository = vaultAddressBookRepository("local")
        // Only entries that are new or differ from the local copy are restored; identical ones are
        // left alone.
        merged.cardDavAccounts
            .filterNot { it in local.cardDavAccounts }
            .forEach { account ->
                // Restore into the repository that already holds the connection, defaulting to the user's own.
                val target = when {
                    repository.findCardDavConnection(account.source) != null -> repository
                    deviceRepository.findCardDavConnection(account.source) != null -> deviceRepository
                    else -> repository
                }
                // The local entry with the same CardDAV identity is passed as the expected prior
                // state; it is null when the account is new on this device.
                val expected = local.cardDavAccounts.firstOrNull {
                    vaultCardDavIdentity(it.source) == vaultCardDavIdentity(account.source)
                }
                target.restoreVaultCardDavAccount(account, expected, true)
            }
        // The merged active address is applied only when this device has none, and only if it
        // names a mail-capable merged account, compared case-insensitively.
        if (local.activeEmailAddress.isBlank() &&
            merged.accounts.any {
                it.supportsMail() && it.accountKey().equals(merged.activeEmailAddress, ignoreCase = true)
            }
        ) {
            accountStore.select(merged.activeEmailAddress)
        }
    }

    // Three-way merge of base, device and cloud entries keyed by [key]; conflicts go to [merge].
    private fun <T, K> mergeVaultAccounts(
        merge: VaultSnapshotMerge,
        category: String,
        base: List<T>,
        local: List<T>,
        remote: List<T>,
        key: (T) -> K,
        label: (T) -> String,
    ): List<T> {
        // associateBy keeps the last entry for a duplicate key.
        val baseByKey = base.associateBy(key)
        val localByKey = local.associateBy(key)
        val remoteByKey = remote.associateBy(key)
        // Keys found only in base are dropped. A local-only entry survives only if it differs from
        // base; if it is unchanged, the remote side deleted it. For example, base {a}, local {a},
        // remote {} gives {}.
        return (remoteByKey.keys + localByKey.keys).mapNotNull { id ->
            val localItem = localByKey[id]
            val remoteItem = remoteByKey[id]
            when {
                localItem == null -> remoteItem
                remoteItem == null -> localItem.takeUnless { baseByKey[id] == it }
                else -> merge.choose(
                    "$category:${secureStorageKeyHash(id.toString())}",
                    baseByKey[id],
                    localItem,
                    remoteItem,
                    label(localItem),
                )
            }
        }
    }

    private suspend fun prepareOwnedInventoryCommit(
        session: MorgaCloudSession,
        operations: MorgaOwnedInventoryOperationStore,
        operation: MorgaOwnedInventorySubmission,
    ): MorgaOwnedInventoryReceipt =
        submitOwnedInventoryDurably(session.userId, operation, operations) { submission ->
            commitOwnedInventory(session, submission)
        }

    private fun isCalendarConflictFor(id: String, conflict: MorgaDavCalendarConflict): Boolean =
        conflict.collectionId == id

    private fun isTeamConflictFor(id: String, conflict: MorgaDavTeamConflict): Boolean =
        conflict.collectionId == id

    /**
     * Locale.ROOT keeps keys the same whatever the device locale is.
     */
    private fun knownVaultAccountKey(account: AccountDraft): String =
        account.accountKey().lowercase(Locale.ROOT)

    private fun knownVaultCardDavKey(account: VaultCardDavAccount) =
        vaultCardDavIdentity(account.source)

    private fun mergeAccountKey(account: AccountDraft): String =
        account.accountKey().lowercase(Locale.ROOT)

    private fun mergeAccountLabel(account: AccountDraft): String =
        account.displayName.ifBlank { account.emailAddress }

    private fun mergeCardDavKey(account: VaultCardDavAccount) =
        vaultCardDavIdentity(account.source)

    private fun mergeCardDavLabel(account: VaultCardDavAccount): String = account.name

    private fun applyCalendarRecord(remote: MorgaSyncRecord, payload: String) {
        when (remote.type) {
            "calendar.source" -> {
                MorgaCalendarDefinition.decode(
                    remote.id,
                    payload,
                    remote.revision,
                )
            }

            "calendar.event" -> {
                val event = CalendarEventStoreCodec.decodeRecord(payload, remote.revision, false)
                require(event.recordId == remote.id) { "Termin-ID und Cloud-Datensatz passen nicht zusammen." }
            }
        }
    }

    private fun ignoreInventoryRecord(remote: MorgaSyncRecord, payload: String) = Unit

    private fun validateAddressBookRecord(
        repository: AddressBookRepository,
        remote: MorgaSyncRecord,
        payload: String,
    ) {
        repository.validateRemote(remote, payload)
    }

}
