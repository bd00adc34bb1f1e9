/*
 * A no-argument callback object that sets the shared context-expanded state to true.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

private class ContextExpandedOpener(
    private val contextExpanded: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        contextExpanded.value = true
    }
}
