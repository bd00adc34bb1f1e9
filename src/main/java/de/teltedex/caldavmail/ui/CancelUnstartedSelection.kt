/*
 * Dismisses the selected choice, then cancels its unstarted activation by binding id and
 * generation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice

internal suspend fun cancelUnstartedSelection(
    activation: DavDeviceCalendarActivation,
    selected: DavDeviceCalendarActivationChoice,
    choiceState: MutableState<DavDeviceCalendarActivationChoice?>,
) {
    // Cleared first, so the choice closes even if cancelling throws.
    choiceState.value = null
    activation.cancelUnstarted(selected.binding.id, selected.binding.generation)
}
