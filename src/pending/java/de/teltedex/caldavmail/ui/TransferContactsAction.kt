/*
 * Packages a device-contact transfer into a single suspend call that returns the
 * ContactTransferResult from transferDeviceContacts. The chosen BookSelection is split into its
 * repository and book to form the target, and move is passed through unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.ContactTransferResult
import de.teltedex.caldavmail.domain.DeviceAddressBook
import de.teltedex.caldavmail.domain.DeviceAddressContact
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.transferDeviceContacts

private class TransferContactsAction(
    private val device: DeviceAddressBook,
    private val target: BookSelection,
    private val entries: List<DeviceAddressContact>,
    private val move: Boolean,
    private val hasSubscription: Boolean,
    private val cloud: MorgaCloudController,
) {
    /**
     * A new SynchronizeTransferCallback built from the same subscription flag and cloud controller
     * becomes onTargetChanged, so changes on the target side are routed through
     * synchronizeTransfer.
     */
    suspend operator fun invoke(): ContactTransferResult =
        transferDeviceContacts(
            device = device,
            target = target.repository,
            targetBook = target.book,
            entries = entries,
            move = move,
            onTargetChanged = SynchronizeTransferCallback(
                hasSubscription = hasSubscription,
                cloud = cloud,
            ),
        )
}
