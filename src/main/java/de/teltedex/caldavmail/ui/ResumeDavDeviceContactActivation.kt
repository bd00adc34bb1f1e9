/*
 * Resumes a device contact activation after confirming container access. A failed permission check
 * throws IllegalStateException carrying the key string, before any activation is built. Otherwise
 * a fresh activation resumes the binding's id and generation, and a false result becomes a
 * localized pending message in the shared error state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AddressBookGateway
import de.teltedex.caldavmail.domain.AddressBookRepository
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceContactActivation
import de.teltedex.caldavmail.domain.DavDeviceContactController
import de.teltedex.caldavmail.domain.DavDeviceContainers
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

// `permission` is the settings screen's check for access to the device contact containers.
internal suspend fun resumeDavDeviceContactActivation(
    journal: EncryptedDavDeviceBindings,
    device: String,
    repository: AddressBookRepository,
    gateway: AddressBookGateway,
    controller: DavDeviceContactController,
    containers: DavDeviceContainers,
    permission: suspend (DavDeviceContainers) -> Boolean,
    binding: DavDeviceBinding,
    i18n: MorgaI18n,
    error: MutableState<String>,
) {
    check(permission(containers)) { "dav_device.permission" }
    val resumed = DavDeviceContactActivation(journal, device, repository, gateway, controller, containers)
        .resume(binding.id, binding.generation, true)
    // A true result leaves error untouched, so any earlier message stays in place.
    if (!resumed) error.value = i18n.text("contacts.device_bridge_pending")
}
