/*
 * Keeps account drafts in a SecureTextStorage as one encoded list under "accounts", with the key
 * of the active mail account under "active-account". A legacy single-account entry under "account"
 * is still read as a fallback, and several writes delete it. Mutating methods hold one mutex
 * shared by every instance. Inside that lock they read the full list, change it in memory and
 * write the whole encoded list back. Afterwards most of them refresh the unread-mail widget, emit
 * a vault sync request, or both.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class EncryptedAccountStore(private val storage: SecureTextStorage) : AccountStore {
    override suspend fun list(): List<AccountDraft> {
        // The list entry wins. The legacy entry is read only when "accounts" is absent, giving a
        // one-element list, and with neither entry the result is empty.
        storage.read("accounts")?.let { return StorageCodec.decodeAccounts(it) }
        @Suppress("DEPRECATION")
        return storage.read("account")?.let { listOf(StorageCodec.decodeAccount(it)) } ?: emptyList()
    }

    override suspend fun load(): AccountDraft? {
        val accounts = list()
        val activeKey = storage.read("active-account")
        // The key is matched case-insensitively and calendar-only accounts are skipped. With no
        // stored active key, the first mail-capable account is returned, and null if none supports
        // mail.
        return accounts.firstOrNull { it.supportsMail() && it.accountKey().equals(activeKey, ignoreCase = true) }
            ?: accounts.firstOrNull { it.supportsMail() }
    }

    override suspend fun save(account: AccountDraft) {
        mutationMutex.withLock {
            val currentAccounts = list()
            // The split flag is cleared on the copy that gets stored, so a split request is never
            // persisted.
            val operationAccount = account.copy(splitLinkedCalendarOnSave = false)
            val (draft, discoveredAccount) = if (account.splitLinkedCalendarOnSave) {
                splitDiscoveredCalendarAccount(operationAccount, currentAccounts)
            } else {
                operationAccount to null
            }
            // Any entry with the same key in any letter case is dropped, and the draft is
            // appended. An edited account therefore moves to the end, followed by any split-off
            // calendar account.
            val updatedAccounts = currentAccounts.filterNot {
                it.accountKey().equals(draft.accountKey(), ignoreCase = true)
            } + listOfNotNull(draft, discoveredAccount)
            storage.write("accounts", StorageCodec.encodeAccounts(updatedAccounts))
            // Only mail-capable accounts become active, and a calendar-only save leaves the active
            // key untouched.
            if (account.supportsMail()) {
                storage.write("active-account", account.accountKey())
            }
            storage.delete("account")
        }
        // Runs after the lock is released.
        refreshUnreadMailWidget()
        vaultSyncRequests.tryEmit(Unit)
    }

    override suspend fun update(
        accountKey: String,
        transform: (AccountDraft) -> AccountDraft,
    ): AccountDraft? {
        var refreshWidget = false
        val updatedAccount = mutationMutex.withLock {
            val accounts = list()
            val index = accounts.indexOfFirst { it.accountKey().equals(accountKey, ignoreCase = true) }
            if (index < 0) return@withLock null
            val current = accounts[index]
            val transformed = transform(current)
            // If the transform changes the key, require throws inside the lock, and withLock
            // releases the lock on that exception.
            require(transformed.accountKey().equals(current.accountKey(), ignoreCase = true))
            val operationAccount = transformed.copy(splitLinkedCalendarOnSave = false)
            val (updated, discoveredAccount) = if (transformed.splitLinkedCalendarOnSave) {
                splitDiscoveredCalendarAccount(operationAccount, accounts)
            } else {
                operationAccount to null
            }
            // Data-class equality. An unchanged result writes nothing, and null is also returned
            // for an unknown key.
            if (updated == current && discoveredAccount == null) return@withLock null
            val updatedAccounts = accounts.toMutableList().apply {
                set(index, updated)
                if (discoveredAccount != null) add(discoveredAccount)
            }
            storage.write("accounts", StorageCodec.encodeAccounts(updatedAccounts))
            storage.delete("account")
            // Computed inside the lock but acted on after release. The refresh happens only when
            // widget counting or mailbox overrides differ.
            refreshWidget = current.countsInUnreadMailWidget() != updated.countsInUnreadMailWidget() ||
                current.mailboxOverrides != updated.mailboxOverrides
            vaultSyncRequests.tryEmit(Unit)
            updated
        }
        if (refreshWidget) refreshUnreadMailWidget()
        return updatedAccount
    }

    override suspend fun updateMailboxOverrides(request: MailFolderRequest): AccountDraft? = mutationMutex.withLock {
        val accounts = list()
        // Unlike the other methods, this key match is case-sensitive.
        val index = accounts.indexOfFirst { it.accountKey() == request.accountKey }
        if (index < 0) return@withLock null
        val account = accounts[index]
        // Every override path goes through remapFolderPath, and a role whose path maps to null is
        // dropped from the map.
        val overrides = buildMap {
            account.mailboxOverrides.forEach { (role, path) ->
                request.remapFolderPath(path)?.let { put(role, it) }
            }
        }
        if (overrides == account.mailboxOverrides) return@withLock null
        val updated = account.copy(mailboxOverrides = overrides)
        val updatedAccounts = accounts.toMutableList().apply { set(index, updated) }
        storage.write("accounts", StorageCodec.encodeAccounts(updatedAccounts))
        vaultSyncRequests.tryEmit(Unit)
        updated
    }

    override suspend fun select(emailAddress: String) {
        mutationMutex.withLock {
            val accounts = list()
            require(accounts.any { it.supportsMail() && it.accountKey().equals(emailAddress, ignoreCase = true) }) {
                "Das ausgewählte Konto wurde nicht gefunden."
            }
            storage.write("active-account", emailAddress)
        }
    }

    override suspend fun applyVaultAccounts(
        expected: List<AccountDraft>,
        updated: List<AccountDraft>,
    ): Boolean {
        val applied = mutationMutex.withLock {
            val currentAccounts = list()
            // Optimistic check: if another write changed the stored list since the expected
            // snapshot was taken, nothing is written and false is returned.
            if (currentAccounts != expected) return@withLock false
            if (expected != updated) {
                storage.write("accounts", StorageCodec.encodeAccounts(updated))
                storage.delete("account")
            }
            true
        }
        // The refresh happens only for a real change that was applied.
        if (applied && expected != updated) {
            refreshUnreadMailWidget()
        }
        return applied
    }

    override suspend fun remove(emailAddress: String, keepCalendar: Boolean) {
        mutationMutex.withLock {
            // Credentials for both providers are cleared first, even when no account matches.
            MicrosoftMailCredentialStore(storage).remove(emailAddress)
            GoogleMailCredentialStore(storage).remove(emailAddress)
            val updated = list().mapNotNull { account ->
                when {
                    !account.accountKey().equals(emailAddress, ignoreCase = true) -> account
                    // A matched mail account with a non-blank calendar URL is kept as a
                    // calendar-only account. Otherwise it is removed.
                    keepCalendar && account.supportsMail() && account.calendarUrl.isNotBlank() -> account.asCalendarAccount()
                    else -> null
                }
            }
            storage.write("accounts", StorageCodec.encodeAccounts(updated))
            val activeAddress = storage.read("active-account")
            // If the removed account was active, the first remaining mail account takes over. When
            // none is left, the key is deleted.
            if (activeAddress.equals(emailAddress, ignoreCase = true)) {
                updated.firstOrNull { it.supportsMail() }
                    ?.let { storage.write("active-account", it.accountKey()) }
                    ?: storage.delete("active-account")
            }
        }
        refreshUnreadMailWidget()
    }

    private companion object {
        /**
         * Sits in the companion, so every instance in the process serializes on one lock. The lock
         * is not reentrant, so code inside it must only call list(), which never locks.
         */
        val mutationMutex = Mutex()
    }
}
