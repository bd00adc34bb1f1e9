/*
 * Shows a red outlined button that opens a confirmation dialog asking for the account password,
 * then runs controller.deleteAccount in a coroutine tied to this composition. The dialog state is
 * keyed on session.userId, so a change of user starts it over. While the request runs, the dialog
 * can't be dismissed or edited, and onWorkingChange reports true before the call and false after
 * it. On success the dialog closes and the controller's Boolean goes to onAccepted; on failure the
 * exception becomes a translation key shown under the field.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.MorgaAccountDeletionFailure
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch

@Composable
fun MorgaAccountDeletionAction(
    controller: MorgaCloudController,
    session: MorgaCloudSession,
    enabled: Boolean,
    onWorkingChange: (Boolean) -> Unit,
    onAccepted: (Boolean) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Keying each remembered value on session.userId drops an open dialog, typed password and
    // error when another user's session arrives.
    var showDialog by remember(session.userId) { mutableStateOf(false) }
    var password by remember(session.userId) { mutableStateOf("") }
    var errorKey by remember(session.userId) { mutableStateOf<String?>(null) }
    var deleting by remember(session.userId) { mutableStateOf(false) }

    fun dismiss() {
        // Dismissal is ignored during a request, so the dialog stays up until the outcome or its
        // error can be shown.
        if (deleting) return
        // Clearing here means reopening the dialog never shows an earlier password or error.
        password = ""
        errorKey = null
        showDialog = false
    }

    OutlinedButton(
        onClick = { showDialog = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
    ) { Text(tr("cloud.delete_account")) }

    if (showDialog) {
        AlertDialog(
            onDismissRequest = { dismiss() },
            title = { Text(tr("cloud.delete_confirm_title")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(tr("cloud.delete_warning", "email" to session.email))
                    AccountPasswordField(
                        value = password,
                        onValueChange = {
                            password = it.take(1024)
                            errorKey = null
                        },
                        label = { Text(tr("cloud.account_password")) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !deleting,
                        isError = errorKey != null,
                    )
                    errorKey?.let {
                        Text(tr(it), color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val confirmedPassword = password
                        password = ""
                        deleting = true
                        onWorkingChange(true)
                        scope.launch {
                            // The password is copied and cleared before launch, so a wrong
                            // password must be typed again. Setting deleting first disables the
                            // confirm button, which also needs a non-empty password, so a second
                            // tap can't start another request.
                            try {
                                val deleted = controller.deleteAccount(session, confirmedPassword)
                                // The dialog closes whatever Boolean deleteAccount returns, and
                                // the caller decides what false means.
                                showDialog = false
                                onAccepted(deleted)
                            } catch (e: CancellationException) {
                                // Cancellation is rethrown instead of being shown as an error, and
                                // the finally block still runs.
                                throw e
                            } catch (error: Exception) {
                                // For example, MorgaAccountDeletionFailure with code
                                // "rate_limited" maps to "cloud.delete_rate_limited". Any other
                                // code or exception maps to "cloud.delete_failed", and the dialog
                                // stays open for a retry.
                                errorKey = when {
                                    error is CloudSignInRequired -> "cloud.delete_sign_in"
                                    error is MorgaAccountDeletionFailure &&
                                        error.code == "account_password_incorrect" ->
                                        "cloud.delete_wrong_password"
                                    error is MorgaAccountDeletionFailure &&
                                        error.code == "rate_limited" ->
                                        "cloud.delete_rate_limited"
                                    else -> "cloud.delete_failed"
                                }
                            } finally {
                                // This runs on success, failure and cancellation, so the caller's
                                // working flag is always reset.
                                deleting = false
                                onWorkingChange(false)
                            }
                        }
                    },
                    enabled = !deleting && password.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.error,
                        contentColor = MaterialTheme.colorScheme.onError,
                    ),
                ) {
                    // While the request runs, the label shows progress text instead of the confirm
                    // text.
                    Text(
                        tr(if (deleting) "cloud.deleting_account" else "cloud.delete_confirm"),
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { dismiss() }, enabled = !deleting) {
                    Text(tr("common.cancel"))
                }
            },
        )
    }
}
