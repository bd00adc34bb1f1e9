/*
 * Suspends while the given DeviceAddressBook runs its requestPermission call, then returns
 * nothing.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceAddressBook

private suspend fun requestDevicePermissionOne(device: DeviceAddressBook) {
  device.requestPermission()
}
