/*
 * Collects pairs of view flag and delete direction; on each emission it saves the view setting,
 * then the delete direction, and logs any failure as a diagnostic warning so collection continues.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class ViewSaver(
    private val mailListSettings: DesktopMailListSettings,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<Pair<Boolean, DesktopMailDeleteDirection>> {
    override suspend fun emit(value: Pair<Boolean, DesktopMailDeleteDirection>) {
        try {
            mailListSettings.saveView(true)
            // Runs only after saveView succeeds.
            mailListSettings.saveDeleteDirection(true)
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not logged as a save failure.
            throw cancelled
        } catch (exception: Exception) {
            diagnosticService.warning(
                "mail.table.view_save_failed",
                exception.safeUiError(),
            )
        }
    }
}
