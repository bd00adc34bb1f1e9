/*
 * Unlocks one hosted DAV collection with a password, then calls reloadHostedDav with the caller's
 * state holders, then synchronizeHostedDavSelected, strictly in that order.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.MorgaOwnedCollection

internal suspend fun runHostedDavUnlock(
    controller: MorgaCloudController,
    target: MorgaOwnedCollection?,
    password: String,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // A null target throws IllegalArgumentException here, so no controller call runs.
    val requiredTarget = requireNotNull(target)
    controller.unlockHostedDavCollection(
        collectionId = requiredTarget.id,
        epoch = requiredTarget.keyEpoch,
        password = password,
    )
    reloadHostedDav(
        controller = controller,
        userId = userId,
        davUnlocked = davUnlocked,
        snapshot = snapshot,
    )
    // Reached only if the unlock and reload calls both return without throwing.
    controller.synchronizeHostedDavSelected()
}
