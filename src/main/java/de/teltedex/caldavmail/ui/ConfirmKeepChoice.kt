package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice

/**
 * Confirms a keep choice, then clears the selected proposal and the comparison.
 *
 * If confirming fails or is cancelled, both are left untouched.
 */
internal suspend fun confirmKeepChoice(
    choice: DavDeviceCalendarKeepChoice,
    selected: MutableState<DavCalendarPresenceProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    // Runs before the state is cleared, so a throw or cancellation here leaves the selection and
    // comparison on screen for another try.
    choice.confirm()
    selected.value = null
    comparison.value = null
}
