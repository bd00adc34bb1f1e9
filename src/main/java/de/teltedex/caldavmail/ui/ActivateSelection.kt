/*
 * Dismisses the open activation choice, then activates it and stores a pending failure key when
 * seeding is blocked.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivation
import de.teltedex.caldavmail.domain.DavDeviceCalendarActivationChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarSeedResult

internal suspend fun activateSelection(
    activation: DavDeviceCalendarActivation,
    choice: DavDeviceCalendarActivationChoice,
    owner: String,
    unknown: Boolean,
    choiceState: MutableState<DavDeviceCalendarActivationChoice?>,
    failureState: MutableState<String?>,
) {
    // Cleared before the suspending call, so the choice closes even if activation throws.
    choiceState.value = null
    val result = activation.activate(choice, owner, unknown)
    // Other results leave failureState as it was.
    if (result is DavDeviceCalendarSeedResult.Blocked) {
        failureState.value = "dav_device.pending"
    }
}
