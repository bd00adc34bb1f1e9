/*
 * Creates a DAV credential through hostedDavAccess, stores it in created, clears creating, then
 * calls reloadHostedDav with the caller's state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCreatedCredential
import de.teltedex.caldavmail.domain.MorgaDavScope
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun createHostedDavCredential(
    controller: MorgaCloudController,
    label: String,
    scopes: List<MorgaDavScope>,
    created: MutableState<MorgaDavCreatedCredential?>,
    creating: MutableState<Boolean>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    controller.hostedDavAccess().createCredential(
        label = label,
        scopes = scopes,
    ).also {
        // These writes run only when createCredential returns; if it throws, creating keeps its
        // current value and no reload runs.
        created.value = it
        creating.value = false
    }
    // Runs after the state writes, so created is set before reloading starts.
    reloadHostedDav(
        controller = controller,
        userId = userId,
        davUnlocked = davUnlocked,
        snapshot = snapshot,
    )
}
