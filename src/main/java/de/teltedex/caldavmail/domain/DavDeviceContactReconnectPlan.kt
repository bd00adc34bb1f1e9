/*
 * Bundles a device binding, target address book, operation and item list into one value.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReconnectPlan(
    val binding: DavDeviceBinding,
    val target: AddressBook,
    val operation: DavDeviceOperation,
    val items: List<DavDeviceContactReconnectItem>,
)
