/*
 * Saves the selected agenda task statuses each time a flow emits the set. The status names are
 * encoded as collection fields, and save failures are reported as diagnostic warnings.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

internal class AgendaTaskStatusesSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Set<AgendaTaskStatus>> {
    override suspend fun emit(statuses: Set<AgendaTaskStatus>) {
        try {
            preferencesStore.saveUiValue(
                "workspace-agenda-task-statuses",
                CollectionFields.encode(
                    *AgendaTaskStatus.entries.filter { it in statuses }.map { it.name }.toTypedArray(),
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("agenda.task_statuses.save_failed", error.safeUiError())
        }
    }
}
