/*
 * Clears stored diagnostic data through the service, then shows the returned status and a
 * localized confirmation; any exception becomes a UI-safe feedback message instead.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal suspend fun clearDiagnosticData(diagnosticService: DiagnosticService, i18n: MorgaI18n, diagnosticStatus: MutableState<DiagnosticStatus?>, feedback: MutableState<String>, working: MutableState<Boolean>) {
    try {
        diagnosticStatus.value = diagnosticService.clear()
        feedback.value = i18n.text("diagnostics.data_deleted")
    } catch (e: Exception) {
        feedback.value = e.safeUiError()
    } finally {
        // Reset in finally so the busy flag drops on success and failure alike.
        working.value = false
    }
}
