/*
 * Handles a picked folder command by closing the context menu, then storing the command in shared
 * state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

private class FolderCommandSelected(
    private val contextExpanded: MutableState<Boolean>,
    private val folderCommand: MutableState<FolderUiCommand?>,
) : (FolderUiCommand) -> Unit {
    override fun invoke(command: FolderUiCommand) {
        contextExpanded.value = false
        folderCommand.value = command
    }
}
