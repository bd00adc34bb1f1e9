/*
 * Closes the context menu by setting its shared expanded flag to false.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

private class ContextMenuDismiss(
    private val contextExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        contextExpanded.value = false
    }
}
