/*
 * Initializes the cloud vault with the given password and writes the outcome into shared Compose
 * state. On success, the vault is marked unlocked and the returned session is stored. The snapshot
 * goes to the import callback, and the feedback shows the localized message with the revision. On
 * failure, the error is logged and shown. The working flag is reset in finally.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

internal suspend fun unlockCloudVault(
    cloudController: MorgaCloudController,
    session: MorgaCloudSession,
    password: String,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    diagnosticService: DiagnosticService,
    cloudPassword: MutableState<String>,
    cloudVaultUnlocked: MutableState<Boolean>,
    cloudSession: MutableState<MorgaCloudSession?>,
    cloudFeedback: MutableState<String>,
    cloudWorking: MutableState<Boolean>,
) {
    try {
        val vault = cloudController.initializeVault(session, password)
        // The password is cleared on both the success and failure paths, so the entered value does
        // not stay in state after an attempt.
        cloudPassword.value = ""
        cloudVaultUnlocked.value = true
        cloudSession.value = vault.session
        onCloudDataImported(vault.snapshot)
        cloudFeedback.value = "${i18n.text(vault.messageKey)} ${i18n.text("cloud.revision", mapOf("revision" to vault.revision.toString()))}."
        diagnosticService.info("cloud.vault.unlock", "Cloud-Tresor entsperrt")
    } catch (error: Exception) {
        cloudPassword.value = ""
        diagnosticService.error("cloud.vault.unlock", error)
        // Unlike synchronizeCloudVault, no error type clears the session here, and
        // cloudVaultUnlocked keeps its previous value.
        cloudFeedback.value = error.safeUiError()
    } finally {
        cloudWorking.value = false
    }
}
