/*
 * Links a mailbox to Microsoft through a device code sign-in. The dialog keeps the client id, the
 * running sign-in, a busy flag and a status text as remembered state. Pressing connect starts a
 * sign-in, shows its user code and link, and hands the session to completeMicrosoftMailSignIn.
 * That function waits for the sign-in to end, checks the mailbox with the new access token, and
 * saves the credentials only after that check. On success the dialog calls onLinked; otherwise it
 * puts the failure in its status line.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MicrosoftMailCredentialStore
import de.teltedex.caldavmail.domain.MicrosoftMailCredentials
import de.teltedex.caldavmail.domain.MicrosoftMailSignIn
import de.teltedex.caldavmail.domain.MicrosoftMailSignInResult
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.awaitAuthorization
import de.teltedex.caldavmail.domain.beginMicrosoftMailSignIn
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import de.teltedex.caldavmail.domain.verifyMicrosoftMailbox
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Microsoft sign-in by device code: with the client id of the app registration the dialog shows
 * the user code and the address where it is entered, polls until the sign-in is authorized,
 * checks the mailbox over IMAP and keeps the refresh token in [MicrosoftMailCredentialStore].
 */
@Composable
internal fun MicrosoftMailSignInDialog(account: AccountDraft, onDismiss: () -> Unit, onLinked: () -> Unit) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val i18n = LocalMorgaI18n.current
    // The store is created once per dialog and serves both the client id load below and the save
    // after sign-in.
    val store = remember { MicrosoftMailCredentialStore(platformSecureTextStorage()) }
    var clientId by remember { mutableStateOf("") }
    var signIn by remember { mutableStateOf<MicrosoftMailSignIn?>(null) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("") }
    // A client id used for this mailbox before is offered again.
    LaunchedEffect(accountKey(account)) {
        // A CancellationException is rethrown so the effect can stop when the key changes or the
        // dialog leaves. Any other load failure leaves the field empty, so a broken store does not
        // block a new sign-in.
        clientId = try {
            store.load(accountKey(account))?.clientId.orEmpty()
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            ""
        }
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("account.microsoft_connect")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(account.emailAddress)
                OutlinedTextField(
                    clientId, { clientId = it }, label = { Text(tr("account.microsoft_client_id")) },
                    singleLine = true, enabled = !busy,
                )
                // The code and its link appear only after a sign-in has started; until then signIn
                // stays null.
                signIn?.let { session ->
                    Text(tr("account.microsoft_code_help"))
                    SelectionContainer { Text(session.userCode, style = MaterialTheme.typography.headlineSmall) }
                    TextButton(onClick = { uriHandler.openUri(session.verificationUrl) }) { Text(session.verificationUrl) }
                }
                // Thrown errors and a declined sign-in both end up in status and show in the error
                // colour; an empty or blank status shows nothing.
                if (status.isNotBlank()) Text(status, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !busy && clientId.isNotBlank(), onClick = {
                busy = true
                status = ""
                scope.launch {
                    // Status is cleared before each attempt, so only the latest outcome is shown.
                    // Busy disables the field and the button while the sign-in polls.
                    try {
                        val session = beginMicrosoftMailSignIn(clientId)
                        // Setting signIn before waiting makes the user code visible while
                        // completeMicrosoftMailSignIn polls.
                        signIn = session
                        if (completeMicrosoftMailSignIn(session, account, clientId, store)) onLinked()
                        else status = i18n.text("account.microsoft_sign_in_failed")
                    } catch (cause: CancellationException) {
                        // Cancellation is passed on, so leaving the dialog ends the polling
                        // instead of showing an error.
                        throw cause
                    } catch (cause: Exception) {
                        // The coroutine runs outside composition, so texts here come from the i18n
                        // captured in the dialog body rather than from tr.
                        status = cause.safeUiError()
                    } finally {
                        // Busy is reset on every path (success, failure or cancellation), so the
                        // button becomes usable again.
                        busy = false
                    }
                }
            }) { Text(tr(if (busy) "account.microsoft_waiting" else "account.microsoft_connect")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(tr("common.cancel")) } },
    )
}

/**
 * Polls [session] until it ends; an authorized sign-in is checked against the mailbox ([verify])
 * and its refresh token kept for [account]. False when the sign-in was declined, expired or closed.
 */
internal suspend fun completeMicrosoftMailSignIn(
    session: MicrosoftMailSignIn,
    account: AccountDraft,
    clientId: String,
    store: MicrosoftMailCredentialStore,
    verify: suspend (AccountDraft, String) -> Unit = ::verifyMicrosoftMailbox,
): Boolean {
    // Any result other than Authorized makes the safe cast yield null. The function then returns
    // false without verifying or saving anything.
    val result = session.awaitAuthorization() as? MicrosoftMailSignInResult.Authorized ?: return false
    // verify may throw. Because it runs before save, a mailbox that fails the check never gets
    // stored credentials, and the exception reaches the caller.
    verify(account, result.accessToken)
    // The key is accountKey(account), the same key the dialog loads its client id from. The next
    // dialog for this account therefore offers this trimmed id again.
    store.save(accountKey(account), MicrosoftMailCredentials(clientId.trim(), result.refreshToken, account.emailAddress))
    return true
}
