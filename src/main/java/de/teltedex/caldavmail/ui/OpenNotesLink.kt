/*
 * Opens a notes link through the UriHandler only when every guard passes, and sends any handler
 * failure to the error callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler
import de.teltedex.caldavmail.domain.NoteDocument

private fun openNotesLink(
    reader: Boolean,
    editorId: String,
    url: String,
    active: MutableState<Boolean>,
    canInteract: State<Boolean>,
    latest: State<NoteDocument>,
    uriHandler: UriHandler,
    error: State<(String) -> Unit>
) {
    // State values are read at call time, so a cleared active flag or a document id that differs
    // from editorId blocks opening.
    if (
        active.value &&
        reader &&
        canInteract.value &&
        latest.value.id == editorId &&
        isSafeNotesLink(url)
    ) {
        runCatching {
            uriHandler.openUri(url)
        }.onFailure { ex ->
            error.value(ex.safeUiError())
        }
    }
}
