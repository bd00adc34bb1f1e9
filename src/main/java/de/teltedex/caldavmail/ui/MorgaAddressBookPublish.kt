/*
 * Creates a managed book in the cloud, tries to publish it on the device, then syncs it.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceBookPublishing
import de.teltedex.caldavmail.domain.MorgaCloudController

internal suspend fun publishManagedBook(
    name: String,
    cloud: MorgaCloudController,
    publishing: DeviceBookPublishing,
    i18n: MorgaI18n,
    status: MutableState<String?>
) {
    val managedTarget = createManagedMorgaBook(name, cloud)
    // A failed publish only sets the permission status text; the sync below still runs.
    if (!publishNewMorgaBook(publishing, i18n)) {
        status.value = i18n.text("contacts.android_permission")
    }
    // Sync the newly created managed book.
    syncManagedMorgaBook(cloud, managedTarget)
}
