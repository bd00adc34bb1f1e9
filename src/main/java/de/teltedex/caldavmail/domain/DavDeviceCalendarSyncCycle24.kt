package de.teltedex.caldavmail.domain

/**
 * Same order as cycle 13: identity first, then inventory, each revalidated before continuing.
 */
internal suspend fun DavDeviceCalendarSync.deviceCalendarSyncCycle24(identity: DavDeviceCalendarIdentity, inventory: DavDeviceCalendarSourceInventory) {
    identity.revalidate()
    inventory.revalidate()
}
