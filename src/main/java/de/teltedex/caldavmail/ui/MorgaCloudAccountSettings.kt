/*
 * Shows the cloud account part of the settings: a sign-in form while no session is loaded, and
 * otherwise the account, its plan and the actions on it. All screen state lives in remembered
 * holders. The session and the vault flag are reloaded from the controller whenever
 * morgaCloudSessionChanges emits a new revision. Each action sets working and then launches a
 * coroutine that calls a helper with the controller and the state holders or setters, so the
 * helper writes results, feedback and the working flag back into this state. Only the abo plan
 * offers vault unlock, and only an unlocked vault offers manual sync.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot
import de.teltedex.caldavmail.domain.defaultMorgaCloudController
import de.teltedex.caldavmail.domain.morgaCloudSessionChanges
import kotlinx.coroutines.launch

/**
 * The MOrga cloud account of the MORGA settings tab: the sign-in form, or the signed-in account
 * with its plan, the vault unlock for "abo" and its sync by hand, sign-out and deletion. [onCloudDataImported] receives
 * the vault data a sign-in or unlock brings.
 */
@Composable
fun MorgaCloudAccountSettings(
    diagnosticService: DiagnosticService,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
) {
    // One controller per composition, reused by the session reload and by every action below.
    val controller = remember { defaultMorgaCloudController() }
    val i18n = LocalMorgaI18n.current
    val scope = rememberCoroutineScope()
    // revision serves only as the key of the effect below; its value is read nowhere else here.
    val revision by morgaCloudSessionChanges.collectAsState()
    // Starts as null, so the sign-in form shows until the first run of the effect loads a saved
    // session.
    val session = remember { mutableStateOf<MorgaCloudSession?>(null) }
    val vaultUnlocked = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val feedback = remember { mutableStateOf("") }
    val working = remember { mutableStateOf(false) }
    // Every stored session change (sign-in, refresh, sign-out elsewhere) reloads the account.
    LaunchedEffect(revision) {
        session.value = controller.loadSavedSession()
        // Without a session the vault counts as locked; the controller is asked only when a
        // session exists.
        vaultUnlocked.value = session.value?.let { controller.isVaultUnlocked(it) } ?: false
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Read once into a local so both branches work with a single session value, which is
        // non-null in the else branch.
        val current = session.value
        if (current == null) {
            OutlinedTextField(
                value = email.value,
                onValueChange = { email.value = it },
                label = { Text(tr("account.email")) },
                singleLine = true,
                enabled = !working.value,
                modifier = Modifier.fillMaxWidth(),
            )
            AccountPasswordField(
                value = password.value,
                onValueChange = { password.value = it },
                label = { Text(tr("cloud.account_password")) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !working.value,
            )
            // Enabled only for a non-blank email and a non-empty password. The password is checked
            // and passed as typed, while the email is trimmed when it is read.
            Button(
                onClick = {
                    working.value = true
                    feedback.value = ""
                    scope.launch {
                        // loginCloudSession gets getters and setters as lambdas instead of the
                        // holders. It reads the current email and password when it runs, and it
                        // writes working, feedback, password, session and the vault flag back
                        // through these lambdas.
                        loginCloudSession(
                            diagnosticService, controller, onCloudDataImported, i18n,
                            { password.value }, { email.value.trim() }, { working.value = it },
                            { feedback.value = it }, { password.value = it }, { session.value = it },
                            { vaultUnlocked.value = it },
                        )
                    }
                },
                enabled = !working.value && email.value.isNotBlank() && password.value.isNotEmpty(),
            ) { Text(tr("cloud.sign_in")) }
        } else {
            Text(current.email, style = MaterialTheme.typography.titleMedium)
            // The plan selects the label key, and an empty plan counts as free: plan "abo" gives
            // access.abo, and plan "" gives access.free.
            Text(tr("access.${current.accountPlan.ifEmpty { "free" }}"))
            // Only the "abo" plan has a vault to unlock on this device.
            if (current.accountPlan == "abo" && !vaultUnlocked.value) {
                AccountPasswordField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(tr("cloud.account_password")) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !working.value,
                )
                Button(
                    onClick = {
                        working.value = true
                        scope.launch {
                            // The password is read at click time and passed by value. The holders
                            // themselves go along, so unlockCloudVault can write the vault flag,
                            // session, feedback, password and working back.
                            unlockCloudVault(
                                controller, current, password.value, onCloudDataImported, i18n,
                                diagnosticService, password, vaultUnlocked, session, feedback, working,
                            )
                        }
                    },
                    enabled = !working.value && password.value.isNotEmpty(),
                ) { Text(tr("cloud.unlock_vault")) }
            }
            // An unlocked vault is synchronized by hand too; the answer names its revision.
            if (vaultUnlocked.value) {
                OutlinedButton(
                    onClick = {
                        working.value = true
                        scope.launch {
                            // Sync gets the session it started from together with the session
                            // holder, so the helper can replace that session in the screen state.
                            synchronizeCloudVault(controller, current, onCloudDataImported, i18n, diagnosticService, session, feedback, working)
                        }
                    },
                    enabled = !working.value,
                ) { Text(tr("cloud.sync_vault")) }
            }
            OutlinedButton(
                onClick = {
                    working.value = true
                    scope.launch {
                        // The button leaves resetting working to the setter handed to
                        // logoutCloudSession, and the same applies to the other actions.
                        logoutCloudSession(
                            controller, current, diagnosticService, i18n, { working.value = it },
                            { feedback.value = it }, { session.value = it }, { vaultUnlocked.value = it },
                        )
                    }
                },
                enabled = !working.value,
            ) { Text(tr("cloud.sign_out")) }
            // The deletion action is disabled while another action runs and gets the working
            // setter; its last argument is an empty callback.
            MorgaAccountDeletionAction(controller, current, !working.value, { working.value = it }, {})
        }
        // Feedback from any helper shows below the sign-in form or the account view for as long as
        // it is non-empty.
        if (feedback.value.isNotEmpty()) Text(feedback.value)
    }
}
