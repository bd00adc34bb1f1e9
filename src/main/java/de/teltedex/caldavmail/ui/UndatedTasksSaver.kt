/*
 * Saves the agenda's tasks-without-reminder toggle as the string "true" or "false" on each
 * emission. Save errors are reported as diagnostic warnings rather than failing the collecting
 * flow.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class UndatedTasksSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(enabled: Boolean) {
        try {
            preferencesStore.saveUiValue("workspace-agenda-tasks-without-reminder", enabled.toString())
        } catch (error: CancellationException) {
            // Cancellation must propagate so that the collector stops along with its coroutine.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("agenda.undated_tasks.save_failed", error.safeUiError())
        }
    }
}
