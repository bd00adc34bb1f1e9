/*
 * Asks the web editor to flush its pending edits, reads back the last unreported change as HTML
 * and turns it into elements against the current document. It returns null when the editor is not
 * ready, is inactive or has no reported state, or when the result yields no HTML.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import li.songe.compose.webview2.WebViewState

internal class PendingNoteChangeReader(
    private val state: WebViewState,
    private val ready: MutableState<Boolean>,
    private val reported: MutableState<List<NoteElement>?>,
    private val active: MutableState<Boolean>,
    private val editorId: String,
    private val latest: State<NoteDocument>,
) {
    suspend operator fun invoke(): List<NoteElement>? {
        // A null reported value means no change has been recorded yet, so the script is skipped.
        if (!ready.value || reported.value == null || !active.value) {
            return null
        }
        val result = state.evaluateJavaScript(NOTES_FLUSH_OUTPUT_SCRIPT)
        val html = notesClipboardHtmlResult(result) ?: return null
        return notesEditorChange(latest.value, editorId, html)
    }
}

// Flushes pending edits in the web editor and returns the last unreported change, if any.
private const val NOTES_FLUSH_OUTPUT_SCRIPT =
    "(() => { window.morgaRich?.flushChanges(); return window.morgaPendingNoteChange ?? null; })()"
