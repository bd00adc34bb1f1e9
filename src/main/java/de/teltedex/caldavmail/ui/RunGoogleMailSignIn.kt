/*
 * Runs an interactive Google Mail sign-in. It builds an authorization from the configuration,
 * opens its URI in the browser, waits for loopback tokens, checks the mailbox with the access
 * token, and only then stores the refresh token under the account key. The live session is shared
 * through a state that the finally block closes and clears on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.UriHandler
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.GoogleMailCredentialStore
import de.teltedex.caldavmail.domain.GoogleMailCredentials
import de.teltedex.caldavmail.domain.GoogleMailDesktopConfiguration
import de.teltedex.caldavmail.domain.GoogleMailLoopbackSignIn
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.verifyGoogleMailbox
import de.teltedex.caldavmail.protocol.GoogleMailAuthorization
import java.util.concurrent.CancellationException

internal suspend fun runGoogleMailSignIn(
    config: GoogleMailDesktopConfiguration,
    account: AccountDraft,
    session: MutableState<GoogleMailLoopbackSignIn?>,
    uriHandler: UriHandler,
    store: GoogleMailCredentialStore,
    onLinked: () -> Unit,
    status: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val authorization = GoogleMailAuthorization(
            config.id,
            config.secret,
        )
        val login = GoogleMailLoopbackSignIn(
            authorization,
            account.username.ifBlank { account.emailAddress },
        )
        // The session is published before the browser opens, so it stays visible while awaitTokens
        // waits.
        session.value = login
        login.use {
            uriHandler.openUri(login.authorizationUri.toString())
            val tokens = login.awaitTokens()
            verifyGoogleMailbox(account, tokens.accessToken())
            // Nothing is saved if verifyGoogleMailbox throws.
            store.save(
                account.accountKey(),
                GoogleMailCredentials(
                    config.id,
                    config.secret,
                    tokens.refreshToken(),
                    account.username.ifBlank { account.emailAddress },
                ),
            )
            onLinked()
        }
    } catch (error: CancellationException) {
        // Rethrowing keeps coroutine cancellation from being reported as a sign-in failure.
        throw error
    } catch (error: Exception) {
        // The status holds a message key, not display text.
        status.value = "account.google_sign_in_failed"
    } finally {
        session.value?.close()
        session.value = null
        busy.value = false
    }
}
