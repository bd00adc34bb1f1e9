/*
 * Converts a payload from a writable editor into elements for the current document. It stores them
 * as reported and then passes them to the change callback; any exception goes to the error
 * callback as a UI message.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteElement

internal class EditorChangeApplier(
    private val reader: Boolean,
    private val id: String,
    private val editorId: String,
    private val payload: String,
    private val active: MutableState<Boolean>,
    private val latest: State<NoteDocument>,
    private val reported: MutableState<List<NoteElement>?>,
    private val change: State<(List<NoteElement>) -> Unit>,
    private val error: State<(String) -> Unit>,
) {
    operator fun invoke() {
        // Both id and the latest document's id must equal editorId, so a payload from another
        // editor, or one arriving after a document switch, is dropped.
        if (!active.value || reader || id != editorId || latest.value.id != editorId) {
            return
        }
        try {
            val elements = notesEditorChange(latest.value, id, payload)
            reported.value = elements
            change.value(elements)
        } catch (exception: Exception) {
            error.value(exception.safeUiError())
        }
    }
}
