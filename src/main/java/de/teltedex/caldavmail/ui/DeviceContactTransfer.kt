/*
 * Packages a single device-to-device contact transfer as a callable object, so a caller can build
 * it now and run it later inside a coroutine.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.DeviceContactSource
import de.teltedex.caldavmail.domain.transferBetweenDeviceBooks

internal class DeviceContactTransfer(
    private val device: DeviceAddressBook,
    private val entries: List<DeviceAddressContact>,
    private val target: DeviceContactSource,
    private val move: Boolean
) {
    /**
     * Each call passes the captured arguments unchanged to transferBetweenDeviceBooks and returns
     * its result; nothing is cached.
     */
    suspend operator fun invoke(): ContactTransferResult =
        transferBetweenDeviceBooks(device, entries, target, move)
}
