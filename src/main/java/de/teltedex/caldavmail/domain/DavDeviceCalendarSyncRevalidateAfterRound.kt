package de.teltedex.caldavmail.domain

/**
 * Same order as revalidateSourceBeforeQueuedPull: identity first, then inventory, each revalidated before continuing.
 */
internal suspend fun DavDeviceCalendarSync.revalidateSourceAfterRound(identity: DavDeviceCalendarIdentity, inventory: DavDeviceCalendarSourceInventory) {
    // If the identity check throws, the inventory is never revalidated.
    identity.revalidate()
    inventory.revalidate()
}
