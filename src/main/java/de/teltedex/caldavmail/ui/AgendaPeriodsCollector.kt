/*
 * Saves the chosen agenda period for each section as a single UI preference string whenever the
 * flow emits a map. Save errors are logged as warnings, and cancellation is rethrown.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaPeriodsCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<AgendaSection, AgendaPeriod>> {
    override suspend fun emit(value: Map<AgendaSection, AgendaPeriod>) {
        try {
            // Each entry becomes a section name, an equals sign and a period name, and the entries
            // are joined by commas in map iteration order. An empty map stores an empty string.
            val encoded = value.entries.joinToString(",") { (section, period) ->
                "${section.name}=${period.name}"
            }
            preferencesStore.saveUiValue(
                "workspace-agenda-periods",
                encoded,
            )
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            diagnosticService.warning(
                "agenda.filters.save_failed",
                safeUiError(throwable),
            )
        }
    }
}
