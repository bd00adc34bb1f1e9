/*
 * Pairs an identity with an inventory that must share source and generation, which is checked at
 * construction; revalidate checks the identity first, then the inventory.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptServer(
    val identity: DavDeviceCalendarIdentity,
    val inventory: DavDeviceCalendarSourceInventory,
) {
    init {
        require(identity.source == inventory.source && identity.generation == inventory.generation)
    }

    suspend fun revalidate() {
        identity.revalidate()
        inventory.revalidate()
    }
}
