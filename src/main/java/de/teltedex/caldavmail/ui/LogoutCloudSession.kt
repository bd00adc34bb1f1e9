/*
 * Ends a cloud session: it tries the remote logout first, then clears the local session whether or
 * not that worked. A remote failure is only logged as a warning, while a local failure is shown as
 * feedback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaCloudSession

internal suspend fun logoutCloudSession(
    cloudController: MorgaCloudController,
    session: MorgaCloudSession,
    diagnosticService: DiagnosticService,
    i18n: MorgaI18n,
    setWorking: (Boolean) -> Unit,
    setFeedback: (String) -> Unit,
    setSession: (MorgaCloudSession?) -> Unit,
    setVaultUnlocked: (Boolean) -> Unit
) {
    try {
        cloudController.logout(session)
    } catch (error: Exception) {
        // No feedback is set here, because the local logout message below replaces it.
        diagnosticService.warning("cloud.logout.remote", error.safeUiError())
    } finally {
        // The local session is cleared even if the remote logout failed.
        try {
            cloudController.clearLocalSession()
            setSession(null)
            setVaultUnlocked(false)
            setFeedback(i18n.text("cloud.local_logout"))
        } catch (error: Exception) {
            diagnosticService.error("cloud.logout.local", error)
            setFeedback(error.safeUiError())
        }
        // This sits outside the inner try, so the working flag is reset even when local clearing
        // fails.
        setWorking(false)
    }
}
