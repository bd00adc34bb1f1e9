/*
 * Saves each emitted sidebar settings value under one UI preference key, using the value's own
 * encode output. Errors other than cancellation are only logged, so the next emission tries the
 * save again.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AgendaSidebarCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<AgendaSidebarSettings> {
    override suspend fun emit(value: AgendaSidebarSettings) {
        try {
            // Each emission overwrites the previous stored value.
            preferencesStore.saveUiValue(
                "workspace-agenda-sidebar",
                value.encode(),
            )
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            diagnosticService.warning(
                "agenda.sidebar.save_failed",
                safeUiError(throwable),
            )
        }
    }
}
