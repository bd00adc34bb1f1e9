/*
 * Collects emitted mail table layouts and, for each one, persists the column layout through the
 * list settings; a failed save becomes a diagnostic warning instead of ending the collection.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class LayoutColumnsSaver(
    private val mailListSettings: DesktopMailListSettings,
    private val diagnosticService: DiagnosticService,
) : FlowCollector<DesktopMailTableLayout> {
    override suspend fun emit(value: DesktopMailTableLayout) {
        try {
            mailListSettings.saveLayout(true)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (exception: Exception) {
            diagnosticService.warning(
                "mail.table.columns_save_failed",
                exception.safeUiError(),
            )
        }
    }
}
