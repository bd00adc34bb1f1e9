package de.teltedex.caldavmail.domain

/**
 * Bundles one operation's change list with its inventory before the changes are applied.
 */
data class DavDeviceCalendarBatch(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val projection: DavDeviceCalendarProjection,
    val before: DavDeviceCalendarInventory,
    val changes: List<DavCalendarChange>,
    val syncIds: Map<String, String>,
)
