/*
 * Builds Google Mail connection settings from an account draft and checks an access token by
 * listing the account's IMAP folders.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * By default each token request goes through the shared cache, while a caller can pass a fixed
 * token instead.
 */
internal fun AccountDraft.googleConnectionSettings(
    accessToken: () -> String = { googleMailAccessToken(this) }
): ConnectionSettings = ConnectionSettings.googleMail(
    emailAddress,
    username.ifBlank { emailAddress },
    mailboxOverrides.mapKeys { de.teltedex.caldavmail.protocol.MailboxRole.valueOf(it.key.name) },
    calendarUrl,
    calendarUsername,
    calendarPassword,
    accessToken
)

internal suspend fun verifyGoogleMailbox(account: AccountDraft, accessToken: String) {
    // The folder listing runs on the IO dispatcher; any failure it throws reaches the caller as
    // the verification result.
    withContext(Dispatchers.IO) {
        ImapMailboxReader().listFolders(account.googleConnectionSettings { accessToken })
    }
}
