/*
 * Saves the per-account visibility overrides for calendar notes whenever the map is emitted. The
 * map is flattened into one encoded field list, and any failure other than cancellation is logged
 * as a warning.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private class NoteAccountVisibilitySaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Map<String, Boolean>> {
    override suspend fun emit(overrides: Map<String, Boolean>) {
        try {
            preferencesStore.saveUiValue(
                "calendar-note-account-visibility",
                // Stored as alternating account/visibility fields.
                CollectionFields.encode(
                    *overrides.flatMap { listOf(it.key, it.value.toString()) }.toTypedArray(),
                ),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("calendar.note_accounts.save_failed", error.safeUiError())
        }
    }
}
