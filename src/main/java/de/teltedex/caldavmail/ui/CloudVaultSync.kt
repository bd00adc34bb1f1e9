/*
 * Runs one cloud vault synchronization for the given session and writes the outcome into shared
 * Compose state. On success, the returned session replaces the stored one. The snapshot goes to
 * the import callback, and the feedback becomes a localized message followed by the revision. On
 * failure, the error is logged and shown. The working flag is cleared on every path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CloudSignInRequired
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

internal suspend fun synchronizeCloudVault(
    cloudController: MorgaCloudController,
    session: MorgaCloudSession,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    diagnosticService: DiagnosticService,
    cloudSession: MutableState<MorgaCloudSession?>,
    cloudFeedback: MutableState<String>,
    cloudWorking: MutableState<Boolean>,
) {
    try {
        val vault = cloudController.synchronizeVault(session)
        cloudSession.value = vault.session
        onCloudDataImported(vault.snapshot)
        cloudFeedback.value = "${i18n.text(vault.messageKey)} ${i18n.text("cloud.revision", mapOf("revision" to vault.revision.toString()))}."
        diagnosticService.info("cloud.vault.sync", "Cloud-Tresor synchronisiert")
    } catch (error: Exception) {
        diagnosticService.error("cloud.vault.sync", error)
        cloudFeedback.value = error.safeUiError()
        // Only a required sign-in drops the stored session, and other errors leave it in place.
        if (error is CloudSignInRequired) {
            cloudSession.value = null
        }
    } finally {
        cloudWorking.value = false
    }
}
