/*
 * Suspending wrapper that passes the controller, user id and both Compose state holders unchanged
 * to hostedDavAccountSettingsReload.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun reloadHostedDavAccount(
    controller: MorgaCloudController,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot>
) {
    // The MutableState objects are passed by reference, so the reload works on the caller's own
    // state holders.
    hostedDavAccountSettingsReload(controller, userId, davUnlocked, snapshot)
}
