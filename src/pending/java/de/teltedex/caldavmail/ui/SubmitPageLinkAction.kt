/*
 * No-argument action that hands the open callback and the dialog's text and invalid-flag states to
 * the shared page-link submit function.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

private class SubmitPageLinkAction(
    private val onOpen: (String) -> Unit,
    private val valueState: MutableState<String>,
    private val invalidState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        notesPageLinkDialogSubmit(onOpen, valueState, invalidState)
    }
}
