/*
 * Runs a clipboard script in the web editor and converts its result to HTML. It does this only
 * when the editor is ready and its last reported elements equal the current document's elements;
 * otherwise it returns null without touching the page.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement
import li.songe.compose.webview2.WebViewState

internal class ClipboardHtmlCapture(
    private val state: WebViewState,
    private val ready: MutableState<Boolean>,
    private val reported: MutableState<List<NoteElement>?>,
    private val latest: State<NoteDocument>,
) {
    suspend operator fun invoke(imageLabel: String): String? {
        // Only capture when the editor content is in sync with the document.
        if (!ready.value || reported.value != latest.value.elements) {
            return null
        }
        val script = notesClipboardScript(imageLabel)
        val result = state.evaluateJavaScript(script)
        // Null can also come from this conversion, so a caller cannot tell a stale editor from an
        // empty result.
        return notesClipboardHtmlResult(result)
    }
}
