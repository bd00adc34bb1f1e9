/*
 * Saves each emitted Boolean for the undated-tasks toggle as "true" or "false" under a fixed
 * preference key, and reports failed saves as warnings instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class UndatedTasksVisibilityCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-undated-tasks", value.toString())
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine still ends collection, rather than being
            // logged as a failed save.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("calendar.undated_tasks.save_failed", error.safeUiError())
        }
    }
}
