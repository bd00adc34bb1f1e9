/*
 * Wraps dismissal of the calendar file replacement held in the state as a no-argument callback. It
 * passes the auto-import flag, close callback and state to dismissReplacement.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

private class DismissReplacementAction(
    private val importAutomatically: Boolean,
    private val onExternalClose: () -> Unit,
    private val replacementState: MutableState<CalendarFileReplacement?>,
) : () -> Unit {
    override fun invoke() {
        dismissReplacement(importAutomatically, onExternalClose, replacementState)
    }
}
