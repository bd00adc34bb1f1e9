/*
 * Reads a bound device calendar's inventory and applies changes against a prior inventory,
 * returning the resulting inventory.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarNativeTransactions {
    suspend fun inspect(binding: DavDeviceBinding): DavDeviceCalendarInventory

    suspend fun apply(
        binding: DavDeviceBinding,
        before: DavDeviceCalendarInventory,
        changes: List<DavCalendarChange>
    ): DavDeviceCalendarInventory
}
