package de.teltedex.caldavmail.domain

import android.content.Context
import kotlinx.coroutines.sync.withLock

class MorgaCloudController(
    private val context: Context,
    private val api: MorgaCloudApi = MorgaCloudApi(),
    private val sessionStore: MorgaCloudSessionStore = MorgaCloudSessionStore(context),
    private val accountStore: AccountStore = AccountStore(context),
    private val preferencesStore: PreferencesStore = PreferencesStore(context),
    private val vaultStateStore: MorgaVaultStateStore = MorgaVaultStateStore(context),
    private val vaultAddressBookRepository: (String?) -> AddressBookRepository = { ownerUserId ->
        AddressBookRepository(
            context = context,
            ownerUserId = ownerUserId?.takeUnless { it.isBlank() } ?: AddressBookRepository.LOCAL_OWNER
        )
    }
) {
    private suspend fun localSnapshot(ownerUserId: String?): MorgaVaultSnapshot {
        val accounts = accountStore.list()
        // With no loaded account this is an empty string, not null.
        val active = accountStore.load()?.accountKey().orEmpty()
        val preferences = preferencesStore.load()
        // CardDAV accounts of the signed-in user plus those of the local owner, without duplicates
        val cardDavAccounts = vaultAddressBookRepository(ownerUserId)
            .vaultCardDavAccounts()
            .plus(vaultAddressBookRepository("local").vaultCardDavAccounts())
            .distinctBy { it.source.vaultCardDavIdentity() }
            .sortedBy { it.source.vaultCardDavIdentity() }
        return MorgaVaultSnapshot(
            accounts = accounts,
            activeEmailAddress = active,
            preferences = preferences,
            cardDavAccounts = cardDavAccounts
        )
    }

    // Throws IllegalStateException when no session is stored or its user or device differs from
    // the expected one.
    private suspend fun requireCurrentAccount(expectedSession: MorgaCloudSession) {
        val current = sessionStore.load()
        check(
            current != null &&
                current.userId == expectedSession.userId &&
                current.deviceId == expectedSession.deviceId
        ) { "Das angemeldete MOrga-Konto hat sich geändert." }
    }

    // Runs under cloudSessionMutex so the session check, persist and save cannot interleave with
    // other session changes. Persist runs before the state is saved, so if it throws, the new
    // vault state is not stored.
    private suspend fun commitVaultState(expectedSession: MorgaCloudSession, nextState: MorgaVaultState, persist: suspend () -> Unit = {}) = cloudSessionMutex.withLock {
        requireCurrentAccount(expectedSession)
        persist()
        vaultStateStore.save(nextState)
    }

    // Remote accounts replace local ones with the same key (case-insensitive).
    private fun mergeVaultSnapshots(local: MorgaVaultSnapshot, remote: MorgaVaultSnapshot): MorgaVaultSnapshot {
        // Each replaced account moves to the end, e.g. local [a, b] with remote [A] gives [b, A].
        val mergedAccounts = remote.accounts.fold(local.accounts) { current, account ->
            current.filterNot { it.accountKey().equals(account.accountKey(), ignoreCase = true) } + account
        }
        // The remote active address is used only if it names a mail-capable merged account.
        // Otherwise the last mail-capable remote account is used, then the local value.
        val preferredActive = remote.activeEmailAddress?.takeIf { active ->
            mergedAccounts.any { it.supportsMail() && it.accountKey().equals(active, ignoreCase = true) }
        }
            ?: remote.accounts.lastOrNull { it.supportsMail() }?.accountKey()
            ?: local.activeEmailAddress
        // Remote entries come first, so distinctBy keeps the remote copy when identities clash;
        // sorting gives a stable order.
        val cardDavAccounts = (remote.cardDavAccounts + local.cardDavAccounts)
            .distinctBy { it.source.vaultCardDavIdentity() }
            .sortedBy { it.source.vaultCardDavIdentity() }
        return MorgaVaultSnapshot(
            accounts = mergedAccounts,
            activeEmailAddress = preferredActive,
            preferences = remote.preferences,
            cardDavAccounts = cardDavAccounts
        )
    }
}
