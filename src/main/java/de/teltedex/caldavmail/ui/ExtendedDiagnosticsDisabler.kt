/*
 * Turns extended diagnostics off and reports through shared Compose states: the returned status, a
 * translated or error message, and a busy flag cleared in every outcome.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal class ExtendedDiagnosticsDisabler(
    private val diagnosticService: DiagnosticService,
    private val i18n: MorgaI18n,
    private val diagnosticStatus: MutableState<DiagnosticStatus?>,
    private val feedback: MutableState<String>,
    private val working: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            // The status is only replaced on success; on failure the previous value stays.
            diagnosticStatus.value = diagnosticService.setExtendedEnabled(false)
            feedback.value = i18n.text("diagnostics.extended_disabled")
        } catch (exception: Exception) {
            feedback.value = exception.safeUiError()
        } finally {
            working.value = false
        }
    }
}
