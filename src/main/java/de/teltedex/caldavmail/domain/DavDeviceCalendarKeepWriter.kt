/*
 * Declares inspecting a binding's inventory for a kept request, which may yield null, and applying
 * a prepared batch.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarKeepWriter {
    suspend fun inspect(
        binding: DavDeviceBinding,
        request: DavDeviceCalendarKeptRequest
    ): DavDeviceCalendarInventory?

    suspend fun apply(batch: DavDeviceCalendarKeepBatch): DavDeviceCalendarInventory
}
