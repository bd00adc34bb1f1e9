/*
 * Saves each emitted Boolean for the reminders toggle as "true" or "false" under a fixed
 * preference key, and reports failed saves as warnings instead of throwing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class RemindersVisibilityCollector(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        try {
            preferencesStore.saveUiValue("calendar-show-reminders", value.toString())
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the coroutine still ends collection, rather than being
            // logged as a failed save by the next handler.
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("calendar.reminders.save_failed", error.safeUiError())
        }
    }
}
