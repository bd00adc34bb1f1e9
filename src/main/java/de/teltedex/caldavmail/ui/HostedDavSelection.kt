/*
 * Flips DAV for one owned collection, clears the selection holder, calls reloadHostedDav, and
 * synchronizes only when the call enabled DAV.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot
import de.teltedex.caldavmail.domain.MorgaOwnedCollection

internal suspend fun runHostedDavSelection(
    controller: MorgaCloudController,
    target: MorgaOwnedCollection,
    selectionName: MutableState<String>,
    selection: MutableState<MorgaOwnedCollection?>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    // Sends the inverse of davEnabled; for example, a target with davEnabled false is sent true
    // with the current selectionName.
    controller.selectHostedDavCollection(
        target,
        !target.davEnabled,
        selectionName.value,
    )
    selection.value = null
    reloadHostedDav(
        controller = controller,
        userId = userId,
        davUnlocked = davUnlocked,
        snapshot = snapshot,
    )
    // Reads the davEnabled of the target passed in, so false means this call asked to enable it; a
    // disable request skips synchronization.
    if (!target.davEnabled) controller.synchronizeHostedDavSelected()
}
