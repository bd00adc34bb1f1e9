/*
 * Turns extended diagnostics on through the service, then stores the returned status and a
 * localized confirmation; any exception becomes a UI-safe feedback message instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal suspend fun enableExtendedDiagnostics(diagnosticService: DiagnosticService, i18n: MorgaI18n, diagnosticStatus: MutableState<DiagnosticStatus?>, feedback: MutableState<String>, working: MutableState<Boolean>) {
    try {
        diagnosticStatus.value = diagnosticService.setExtendedEnabled(true)
        feedback.value = i18n.text("diagnostics.extended_enabled")
    } catch (e: Exception) {
        feedback.value = e.safeUiError()
    } finally {
        // Cleared in finally so a thrown exception cannot leave the flag set.
        working.value = false
    }
}
