/*
 * Handles key-down events in the mail workspace and returns true when it consumes one. The checks
 * run in a fixed order. A focused filter input passes every key through, and Escape closes an open
 * search. After that, a focused search, the outbox or a busy selection pass keys on, and only then
 * do Ctrl+A, Delete and Escape act on the selection.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class MailWorkspaceKeyHandler(
    private val isOutbox: Boolean,
    private val visibleMailIds: HashSet<String>,
    private val displayedMails: List<PreviewMail>,
    private val visibleSelection: Set<String>,
    private val deleteSelectedMessages: () -> Unit,
    private val desktopFilterInputFocusedState: MutableState<Boolean>,
    private val desktopSearchOpenState: MutableState<Boolean>,
    private val desktopSearchQueryState: MutableState<String>,
    private val desktopSearchFocusedState: MutableState<Boolean>,
    private val selectionBusyState: MutableState<Boolean>,
    private val selectedMailIdsState: MutableState<Set<String>>,
    private val desktopSelectionAnchorState: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        if (keyEvent.type != KeyEventType.KeyDown) {
            return false
        }
        // The filter input keeps all keys, including Escape.
        if (desktopFilterInputFocusedState.value) {
            return false
        }
        // Escape with search open resets the query and focus even when a selection exists, so it
        // comes before clearing the selection.
        if (keyEvent.key == Key.Escape && desktopSearchOpenState.value) {
            desktopSearchOpenState.value = false
            desktopSearchQueryState.value = ""
            desktopSearchFocusedState.value = false
            return true
        }
        if (desktopSearchFocusedState.value) {
            return false
        }
        if (isOutbox) {
            return false
        }
        if (selectionBusyState.value) {
            return false
        }
        // Selects every visible id and anchors on the first displayed mail, or on null when the
        // list is empty.
        if (keyEvent.isCtrlPressed && keyEvent.key == Key.A) {
            selectedMailIdsState.value = visibleMailIds
            desktopSelectionAnchorState.value = displayedMails.firstOrNull()?.id
            return true
        }
        // Delete only acts on a non-empty visible selection; otherwise the key falls through.
        if (keyEvent.key == Key.Delete && visibleSelection.isNotEmpty()) {
            deleteSelectedMessages()
            return true
        }
        if (keyEvent.key == Key.Escape && visibleSelection.isNotEmpty()) {
            selectedMailIdsState.value = emptySet()
            desktopSelectionAnchorState.value = null
            return true
        }
        return false
    }
}
