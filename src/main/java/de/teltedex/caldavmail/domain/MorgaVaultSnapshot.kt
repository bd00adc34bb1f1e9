/*
 * Bundles accounts, the active address, preferences and CardDAV accounts; the CardDAV list
 * defaults to empty.
 */
package de.teltedex.caldavmail.domain

data class MorgaVaultSnapshot(
    val accounts: List<AccountDraft>,
    val activeEmailAddress: String,
    val preferences: MailPreferences,
    val cardDavAccounts: List<VaultCardDavAccount> = emptyList(),
)
