package de.teltedex.caldavmail.domain

/**
 * The current entry of [account] in [accounts], found by its key, or null once the account was
 * removed or no longer has mail; a refresh started for it then stops.
 */
fun currentAccountForInboxRefresh(account: AccountDraft, accounts: List<AccountDraft>): AccountDraft? =
    accounts.firstOrNull { it.accountKey() == account.accountKey() && it.supportsMail() }
