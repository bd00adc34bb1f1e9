package de.teltedex.caldavmail.domain

/** The CardDAV connections of this scope as the vault carries them: one entry per connected book. */
suspend fun AddressBookRepository.vaultCardDavAccounts(): List<VaultCardDavAccount> =
    books().mapNotNull { book -> book.source?.let { VaultCardDavAccount(book.id, book.name, it) } }

/**
 * Brings one CardDAV connection of the vault onto this device. [expected] is this device's entry for
 * the same collection when the merge began (null when it is new here); if the entry changed since,
 * the device's newer state is kept.
 */
suspend fun AddressBookRepository.restoreVaultCardDavAccount(
    account: VaultCardDavAccount,
    expected: VaultCardDavAccount?,
    automatic: Boolean,
) {
    // Entries are matched by the identity of their source, not by book id or name.
    val current = vaultCardDavAccounts().firstOrNull {
        it.source.vaultCardDavIdentity() == account.source.vaultCardDavIdentity()
    }
    // Both null means the collection is still absent here, so it is connected. Any other
    // difference means the device changed it during the merge, and it is left as is.
    if (current != expected) return
    connectCardDav(account.name, account.source, automatic = automatic)
}
