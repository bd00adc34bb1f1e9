/*
 * Revokes one credential by its id, clears the revoke holder, then calls reloadHostedDav with the
 * caller's state holders.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.MorgaDavCredential
import de.teltedex.caldavmail.domain.MorgaHostedDavSettingsSnapshot

internal suspend fun revokeHostedDavCredential(
    controller: MorgaCloudController,
    credential: MorgaDavCredential,
    revoke: MutableState<MorgaDavCredential?>,
    userId: String,
    davUnlocked: MutableState<Boolean>,
    snapshot: MutableState<MorgaHostedDavSettingsSnapshot?>,
) {
    controller.hostedDavAccess()
        .revokeCredential(credential.id)
    // Cleared only after revokeCredential returns; if it throws, the credential stays in revoke
    // and no reload runs.
    revoke.value = null
    reloadHostedDav(
        controller = controller,
        userId = userId,
        davUnlocked = davUnlocked,
        snapshot = snapshot,
    )
}
