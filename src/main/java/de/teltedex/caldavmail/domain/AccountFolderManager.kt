/*
 * Applies one mail folder request to an account draft, returning no result.
 */
package de.teltedex.caldavmail.domain

interface AccountFolderManager {
    suspend fun execute(
        account: AccountDraft,
        request: MailFolderRequest,
    )
}
