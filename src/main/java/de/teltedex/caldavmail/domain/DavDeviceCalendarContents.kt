/*
 * Exposes a binding's device calendar inventory.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarContents {
    suspend fun inventory(binding: DavDeviceBinding): DavDeviceCalendarInventory
}
