package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DiagnosticService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal class SplitWidthSaver(
    private val mailListSettings: DesktopMailListSettings,
    private val diagnosticService: DiagnosticService,
) {
    suspend fun save(sizes: Pair<Float, Float>) {
        // Wait briefly before persisting the split widths.
        delay(250L)
        // If this call is cancelled during the delay, neither width is written.
        try {
            // The split width is saved first; if it throws, the folder width is not saved.
            mailListSettings.saveSplitWidth()
            mailListSettings.saveFolderWidth()
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation still ends the coroutine.
            throw cancelled
        } catch (exception: Exception) {
            diagnosticService.logSplitFailure(exception)
        }
    }
}

/** A split width that could not be saved is only logged; the panes keep their current widths. */
internal fun DiagnosticService.logSplitFailure(error: Exception) {
    warning("mail.split.save_failed", error.safeUiError())
}
