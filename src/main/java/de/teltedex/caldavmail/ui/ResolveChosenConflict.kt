/*
 * Turns a boolean pick into a recovery choice, where true means SOURCE and false means DEVICE, and
 * passes it to resolve. resolve applies the choice, synchronizes the binding and reports the busy
 * state around both steps.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryChoice

internal suspend fun resolveChosenConflict(
    onBusy: (Boolean) -> Unit,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    target: ContactSourceConflictTarget,
    source: Boolean,
) {
    val choice = if (source) {
        DavDeviceContactRecoveryChoice.SOURCE
    } else {
        DavDeviceContactRecoveryChoice.DEVICE
    }
    resolve(onBusy, controller, binding, target, choice)
}

/** Applies the choice to the recovery of [target], then runs a round so the device shows the result. */
internal suspend fun resolve(
    onBusy: (Boolean) -> Unit,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    target: ContactSourceConflictTarget,
    choice: DavDeviceContactRecoveryChoice,
) {
    onBusy(true)
    try {
        // requireNotNull throws IllegalArgumentException when target has no recovery; because this
        // happens inside try, the busy flag is still cleared.
        controller.resolveRecovery(requireNotNull(target.recovery), choice)
        controller.synchronize(binding.id)
    } finally {
        onBusy(false)
    }
}
