/*
 * Starts an address-book binding on a bridge after validating the contact setup and making sure no
 * other source owns the same book.
 */
package de.teltedex.caldavmail.domain

internal suspend fun davDeviceBridgeStartContacts(
    source: DavDeviceSource,
    bridge: DavDeviceBridge,
    setup: DavDeviceContactSetup,
    direction: DavDeviceDirection,
    nativeLabel: String,
): DavDeviceBinding {
    // Throws IllegalArgumentException unless the source is an address book on this bridge's
    // device.
    require(source.kind == DavDeviceKind.ADDRESS_BOOK && source.deviceKey == bridge.deviceKey)
    setup.validate()
    val owners = davDeviceContactBookOwners(
        bridge.bindings.list(bridge.deviceKey),
        setup.repositoryScope,
        setup.bookId,
    )
    // A book may be owned by at most this one source.
    require(owners.size <= 1 && owners.all { it.source == source })
    return bridge.startConfigured(source, direction, nativeLabel, setup.encode())
}
