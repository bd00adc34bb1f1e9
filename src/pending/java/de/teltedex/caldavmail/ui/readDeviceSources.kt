/*
 * Forwards the device address book, its contact-sources state and the permission flag unchanged to
 * readSources.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceContactSources

internal suspend fun readDeviceSources(
    device: DeviceAddressBook,
    deviceSources: MutableState<DeviceContactSources>,
    needsPermission: Boolean
) {
    readSources(device, deviceSources, needsPermission)
}
