/*
 * Saves each emitted Boolean for the completed-tasks toggle as "true" or "false" under a fixed
 * preference key, and reports failed saves as warnings instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class CompletedTasksVisibilityCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-completed-tasks", value.toString())
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine still ends collection, rather than being
            // logged as a failed save.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("calendar.completed_tasks.save_failed", error.safeUiError())
        }
    }
}
