/*
 * Shows the desktop dialog for linking a Google Mail account to an account draft. On entry it
 * resolves the sign-in configuration on the IO dispatcher, and the connect button stays disabled
 * until that load ends with a configuration. If loading ends without one, a retry button reloads
 * the bundled configuration instead. Connect marks the dialog busy and hands the session, status
 * and busy state holders to runGoogleMailSignIn. Any session left in signIn is closed when the
 * dialog leaves composition.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.GoogleMailCredentialStore
import de.teltedex.caldavmail.domain.GoogleMailDesktopConfiguration
import de.teltedex.caldavmail.domain.GoogleMailLoopbackSignIn
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.platformSecureTextStorage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GoogleMailSignInDialog(
    account: AccountDraft,
    onDismiss: () -> Unit,
    onLinked: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    val credentialStore = remember { GoogleMailCredentialStore(platformSecureTextStorage()) }
    val configuration = remember { mutableStateOf<GoogleMailDesktopConfiguration?>(null) }
    val loadingConfiguration = remember { mutableStateOf(true) }
    val signIn = remember { mutableStateOf<GoogleMailLoopbackSignIn?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }

    // Closes whatever sign-in session is stored when the dialog is disposed, so a pending loopback
    // session does not outlive the dialog.
    DisposableEffect(Unit) {
        onDispose { signIn.value?.close() }
    }

    // Keyed on the account key, so the load is cancelled and restarted when that key changes.
    LaunchedEffect(account.accountKey()) {
        try {
            configuration.value = withContext(Dispatchers.IO) {
                resolveSignInConfiguration(credentialStore, account)
            }
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            status.value = "account.google_config_failed"
        } finally {
            // Cleared on success, failure and cancellation alike, which lets the retry button
            // appear after a failed load.
            loadingConfiguration.value = false
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    val currentConfiguration = configuration.value ?: return@TextButton
                    busy.value = true
                    scope.launch {
                        // The configuration is read before launching, so this sign-in uses the
                        // value present at click time even if the state changes later.
                        runGoogleMailSignIn(
                            config = currentConfiguration,
                            account = account,
                            session = signIn,
                            uriHandler = uriHandler,
                            store = credentialStore,
                            onLinked = onLinked,
                            status = status,
                            busy = busy
                        )
                    }
                },
                enabled = !loadingConfiguration.value && configuration.value != null && !busy.value
            ) {
                // While busy the label is the waiting key; busy also disables this button, so a
                // second sign-in cannot be started.
                Text(tr(if (busy.value) "account.google_waiting" else "account.google_connect"))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss
            ) { }
        },
        title = { },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Falls back to the email address when the username is blank.
                Text(account.username.ifBlank { account.emailAddress })
                Text(tr("account.google_test_help"))
                // Shown only when loading finished without a configuration; it is disabled while a
                // sign-in is busy.
                if (!loadingConfiguration.value && configuration.value == null) {
                    TextButton(
                        onClick = {
                            scope.launch {
                                retryGoogleMailConfiguration(configuration, status)
                            }
                        },
                        enabled = !busy.value
                    ) { }
                }
                // Status holds a translation key, not display text, so it is passed through tr.
                status.value?.let { Text(tr(it)) }
            }
        }
    )
}

/**
 * Loads the bundled desktop configuration again after a failed load; the status tells when none
 * can be read.
 */
private suspend fun retryGoogleMailConfiguration(
    configuration: MutableState<GoogleMailDesktopConfiguration?>,
    status: MutableState<String?>,
) {
    // Only the bundled configuration is tried here, not the full resolution used on first load; a
    // missing bundle and a parse error both leave the value null.
    configuration.value = try {
        withContext(Dispatchers.IO) { GoogleMailDesktopConfiguration.bundled()?.use(GoogleMailDesktopConfiguration::parse) }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
    // A successful retry clears any earlier failure message.
    status.value = if (configuration.value == null) "account.google_config_failed" else null
}
