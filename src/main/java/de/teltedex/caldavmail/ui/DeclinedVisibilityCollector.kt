/*
 * Saves each emitted Boolean for the declined-invitations toggle as "true" or "false" under a
 * fixed preference key, and reports failed saves as warnings instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class DeclinedVisibilityCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-declined-invitations", value.toString())
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine still ends collection, rather than being
            // caught by the general handler below and logged as a failed save.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("calendar.declined.save_failed", error.safeUiError())
        }
    }
}
