/*
 * Stores the emitted set of calendar ID strings under the agenda mail-calendars key as encoded
 * collection fields. Any save error other than cancellation becomes a diagnostic warning.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CollectionFields
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.PreferencesStore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

private class MailCalendarsSaver(
    private val preferencesStore: PreferencesStore,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Set<String>> {
    override suspend fun emit(ids: Set<String>) {
        try {
            preferencesStore.saveUiValue(
                "workspace-agenda-mail-calendars",
                CollectionFields.encode(*ids.sorted().toTypedArray()),
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            diagnosticService.warning("agenda.mail_calendar.save_failed", error.safeUiError())
        }
    }
}
