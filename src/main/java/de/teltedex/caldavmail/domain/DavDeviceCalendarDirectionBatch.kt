/*
 * Carries one binding, operation, calendar inventory and list of calendar changes together.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarDirectionBatch(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
)
