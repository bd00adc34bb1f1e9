/*
 * Fires the current edit callback only if the editor is active, interaction is allowed and the
 * latest document belongs to this editor.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.NoteDocument

internal class EditActivator(
    private val editorId: String,
    private val active: MutableState<Boolean>,
    private val canInteract: State<Boolean>,
    private val latest: State<NoteDocument>,
    private val edit: State<(() -> Unit)?>,
) {
    operator fun invoke() {
        if (!active.value || !canInteract.value || latest.value.id != editorId) return
        val callback = edit.value ?: return
        callback()
    }
}
