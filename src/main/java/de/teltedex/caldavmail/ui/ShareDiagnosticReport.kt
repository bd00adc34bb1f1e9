/*
 * Logs a request entry, builds a diagnostic report, shares it and shows the share result's detail
 * text, then re-reads the status.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.DiagnosticStatus

internal suspend fun shareDiagnosticReport(diagnosticService: DiagnosticService, feedback: MutableState<String>, diagnosticStatus: MutableState<DiagnosticStatus?>, working: MutableState<Boolean>) {
    try {
        diagnosticService.info("diagnostics.report", "Bericht vom Benutzer angefordert")
        val report = diagnosticService.createReport()
        val result = diagnosticService.share(report)
        feedback.value = result.detail
        diagnosticStatus.value = diagnosticService.status()
    } catch (e: Exception) {
        // A failure at any step skips the steps after it, so status keeps its old value; the
        // exception is logged before the safe message is shown.
        diagnosticService.error("diagnostics.share", e)
        feedback.value = e.safeUiError()
    } finally {
        working.value = false
    }
}
