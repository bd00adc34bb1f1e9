/*
 * Signs in to the cloud account and, when the session's plan is "abo", sets up the vault with the
 * same password. Results go back to the caller only through the setter callbacks and
 * onCloudDataImported. Errors are logged and shown as feedback, never rethrown. The finally block
 * resets setWorking to false, but this function never sets it to true.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession
import de.teltedex.caldavmail.domain.MorgaVaultSnapshot

internal suspend fun loginCloudSession(
    diagnosticService: DiagnosticService,
    cloudController: MorgaCloudController,
    onCloudDataImported: (MorgaVaultSnapshot) -> Unit,
    i18n: MorgaI18n,
    getPassword: () -> String,
    getEmail: () -> String,
    setWorking: (Boolean) -> Unit,
    setFeedback: (String) -> Unit,
    setPassword: (String) -> Unit,
    setSession: (MorgaCloudSession?) -> Unit,
    setVaultUnlocked: (Boolean) -> Unit
) {
    try {
        diagnosticService.info("cloud.login.start", "MOrga-Cloud-Anmeldung")
        // The password is read once and kept locally because the field is cleared right after
        // login, yet the vault step below still needs it.
        val password = getPassword()
        val session = cloudController.login(getEmail(), password)
        // The session is stored before the vault step, so a failed vault initialization still
        // leaves the user logged in.
        setSession(session)
        setPassword("")
        diagnosticService.info("cloud.login.success", "MOrga-Cloud-Anmeldung erfolgreich")
        if (session.accountPlan == "abo") {
            try {
                val vaultResult = cloudController.initializeVault(session, password)
                setSession(vaultResult.session)
                setVaultUnlocked(true)
                onCloudDataImported(vaultResult.snapshot)
                setFeedback(
                    i18n.text(vaultResult.messageKey) + " " +
                        i18n.text("cloud.revision", mapOf("revision" to vaultResult.revision.toString())) + "."
                )
                diagnosticService.info("cloud.vault.initialize", "Cloud-Tresor initialisiert")
            } catch (vaultError: Exception) {
                // After a vault failure the unlocked state is asked from the controller instead of
                // being assumed false.
                val unlocked = cloudController.isVaultUnlocked(session)
                setVaultUnlocked(unlocked)
                diagnosticService.error("cloud.vault.initialize", vaultError)
                setFeedback(
                    i18n.text(
                        "cloud.login_vault_failed",
                        mapOf("error" to vaultError.safeUiError())
                    )
                )
            }
        } else {
            // Other plans get no vault, so it is marked locked.
            setVaultUnlocked(false)
        }
    } catch (error: Exception) {
        diagnosticService.error("cloud.login", error)
        setFeedback(error.safeUiError())
    } finally {
        setWorking(false)
    }
}
