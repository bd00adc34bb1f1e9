/*
 * Saves the agenda task sort by its enum name whenever a flow emits one. If the save fails, it
 * logs a diagnostic warning instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AgendaTaskSortSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<AgendaTaskSort?> {
    override suspend fun emit(sort: AgendaTaskSort?) {
        // A null emission writes nothing and returns at once.
        sort ?: return
        try {
            preferencesStore.saveUiValue("workspace-agenda-task-sort", sort.name)
        } catch (error: CancellationException) {
            // Rethrown so that cancellation still stops the coroutine.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("agenda.task_sort.save_failed", error.safeUiError())
        }
    }
}
