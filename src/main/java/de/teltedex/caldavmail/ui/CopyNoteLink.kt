/*
 * Copies a note link to the clipboard and reports the outcome through Compose state flags.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import java.util.concurrent.CancellationException

/** Kopiert den Morga-Notizlink in die Zwischenablage und setzt danach die Status-Flags. */
suspend fun copyNoteLink(
    target: NoteDocument, link: String,
    linkCopied: MutableState<Boolean>, linkCopyFailed: MutableState<Boolean>,
    copying: MutableState<Boolean>,
) {
    try {
        copyNotesToClipboard(target.title, link, null)
        linkCopied.value = true
    } catch (e: CancellationException) {
        // Rethrown so cancelling the coroutine is not reported as a failed copy.
        throw e
    } catch (_: Exception) {
        linkCopied.value = false
        linkCopyFailed.value = true
    } finally {
        // Runs on success, failure and cancellation alike.
        copying.value = false
    }
}
