package de.teltedex.caldavmail.domain

/**
 * The configured accounts and which mail account is active.
 */
interface AccountStore {
    /**
     * Every configured account, including those without mail; [load] only ever picks a mail
     * account.
     */
    suspend fun list(): List<AccountDraft>

    /** The active mail account, or the first mail account when none is active. */
    suspend fun load(): AccountDraft?

    /** Stores [account] in place of the one with the same key and activates it if it has mail. */
    suspend fun save(account: AccountDraft)

    /** Replaces the account with [accountKey] by [transform]'s result; null if it is unknown. */
    suspend fun update(accountKey: String, transform: (AccountDraft) -> AccountDraft): AccountDraft?

    suspend fun updateMailboxOverrides(request: MailFolderRequest): AccountDraft?

    suspend fun select(emailAddress: String)

    /** Takes the accounts from the vault while the stored ones still equal [expected]. */
    suspend fun applyVaultAccounts(expected: List<AccountDraft>, updated: List<AccountDraft>): Boolean

    /**
     * The account is found by [emailAddress], as in [select].
     */
    suspend fun remove(emailAddress: String, keepCalendar: Boolean)
}
