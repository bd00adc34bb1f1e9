/*
 * Before a queued pull, revalidates the calendar identity first, then the source inventory.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarSync.revalidateSourceBeforeQueuedPull(identity: DavDeviceCalendarIdentity, inventory: DavDeviceCalendarSourceInventory) {
    // If this call throws, inventory revalidation never runs.
    identity.revalidate()
    inventory.revalidate()
}
