/*
 * Starts a Microsoft mail sign-in and returns a handle that exposes the user code and verification
 * URL and maps each poll status to a sign-in result. Callers begin once, show the code and URL,
 * then poll until a result other than Waiting arrives. It also builds Microsoft connection
 * settings from an account draft and checks them by listing IMAP folders.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ConnectionSettings
import de.teltedex.caldavmail.protocol.ImapMailboxReader
import de.teltedex.caldavmail.protocol.MicrosoftMailAuthorization
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun beginMicrosoftMailSignIn(clientId: String): MicrosoftMailSignIn =
    withContext(Dispatchers.IO) {
        val authorization = MicrosoftMailAuthorization(clientId.trim())
        val code = authorization.begin()
        // The handle keeps this authorization and code, so every poll checks the same pending
        // sign-in.
        object : MicrosoftMailSignIn {
            override val userCode: String = code.userCode()
            override val verificationUrl: String = code.verificationUri().toString()

            override suspend fun poll(): MicrosoftMailSignInResult = withContext(Dispatchers.IO) {
                val result = authorization.poll(code)
                // A null status or null tokens throws IllegalStateException rather than producing
                // a result.
                when (checkNotNull(result.status())) {
                    // Waiting carries the delay the caller should wait before polling again.
                    MicrosoftMailAuthorization.PollStatus.WAITING ->
                        MicrosoftMailSignInResult.Waiting(result.retryAfterMillis())

                    MicrosoftMailAuthorization.PollStatus.AUTHORIZED -> {
                        val tokens = checkNotNull(result.tokens())
                        MicrosoftMailSignInResult.Authorized(
                            accessToken = tokens.accessToken(),
                            refreshToken = tokens.refreshToken(),
                        )
                    }

                    MicrosoftMailAuthorization.PollStatus.DECLINED -> MicrosoftMailSignInResult.Declined
                    MicrosoftMailAuthorization.PollStatus.EXPIRED -> MicrosoftMailSignInResult.Expired
                    MicrosoftMailAuthorization.PollStatus.CLOSED -> MicrosoftMailSignInResult.Closed
                }
            }
        }
    }

suspend fun verifyMicrosoftMailbox(account: AccountDraft, accessToken: String) {
    withContext(Dispatchers.IO) {
        // Listing folders serves as the check: any exception from the reader reaches the caller,
        // and the folder list is discarded.
        ImapMailboxReader().listFolders(account.microsoftConnectionSettings { accessToken })
    }
}

/**
 * The default lambda looks up a stored token by the trimmed, lowercased account key and the
 * address, and only runs when invoked.
 */
fun AccountDraft.microsoftConnectionSettings(
    accessToken: () -> String = { MicrosoftMailAccessTokens.get(accountKey(this).trim().lowercase(), emailAddress) },
): ConnectionSettings {
    val domain = emailAddress.substringAfterLast('@').lowercase()
    // Consumer accounts are recognised by their mail domain or the Outlook.com SMTP host.
    val consumer = domain in setOf("outlook.com", "hotmail.com", "live.com", "msn.com") ||
        smtpHost.equals("smtp-mail.outlook.com", ignoreCase = true)
    // Override keys are mapped by name to the protocol's MailboxRole; a name with no match makes
    // valueOf throw.
    return ConnectionSettings.microsoftMail(
        emailAddress,
        username,
        consumer,
        mailboxOverrides.mapKeys { (role, _) ->
            de.teltedex.caldavmail.protocol.MailboxRole.valueOf(role.name)
        },
        calendarUrl,
        calendarUsername,
        calendarPassword,
        accessToken,
    )
}
