/*
 * Synchronizes a binding's contacts only after the permission callback approves access to the
 * containers.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContainers

internal suspend fun synchronizeDavDeviceContacts(
    controller: DavDeviceContactController,
    binding: DavDeviceBinding,
    containers: DavDeviceContainers,
    permission: suspend (DavDeviceContainers) -> Boolean,
) {
    // On denial, check throws IllegalStateException and synchronize is never called.
    check(permission(containers)) { "dav_device.permission" }
    controller.synchronize(binding.id)
}
