/*
 * Supplies the desktop implementation of the native calendar transactions, where no device
 * calendar exists. Both inspect and apply always throw IllegalStateException with the message key
 * device.calendar.device_unavailable, so callers must handle that failure.
 */
@file:JvmName("DavDeviceCalendarNativeTransactions_desktopKt")

package de.teltedex.caldavmail.domain

internal fun defaultDavDeviceCalendarNativeTransactions(): DavDeviceCalendarNativeTransactions =
    object : DavDeviceCalendarNativeTransactions {
        override suspend fun inspect(binding: DavDeviceBinding): DavDeviceCalendarInventory =
            error("device.calendar.device_unavailable")

        override suspend fun apply(
            binding: DavDeviceBinding,
            before: DavDeviceCalendarInventory,
            changes: List<DavCalendarChange>
        ): DavDeviceCalendarInventory = error("device.calendar.device_unavailable")
    }
