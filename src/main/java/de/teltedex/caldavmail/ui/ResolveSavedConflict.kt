/*
 * Resolves the conflict by keeping the saved version, using resolve from the same package so that
 * busy reporting and the follow-up synchronize are the same as for the other choices.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContactRecoveryChoice

internal suspend fun resolveSavedConflict(
    onBusy: (Boolean) -> Unit,
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    target: ContactSourceConflictTarget,
) {
    resolve(
        onBusy,
        controller,
        binding,
        target,
        DavDeviceContactRecoveryChoice.SAVED,
        )
}
