/*
 * Performs the same selected synchronization as syncSelected, then reloads the account settings
 * into the caller's state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun syncSelectedAndReload(
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot>
) {
    controller.synchronizeHostedDavSelected()
    // Runs only after synchronizeHostedDavSelected returns, so an exception there skips the
    // reload.
    hostedDavAccountSettingsReload(controller, userId, davUnlocked, snapshot)
}
