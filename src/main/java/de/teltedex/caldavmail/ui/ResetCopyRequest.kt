/*
 * Clears the pending calendar copy request whenever copying is not allowed.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

internal fun resetCopyRequestUnlessAllowed(canCopy: Boolean, copyRequest: MutableState<CalendarCopyRequest?>) {
    if (!canCopy) copyRequest.value = null
}
