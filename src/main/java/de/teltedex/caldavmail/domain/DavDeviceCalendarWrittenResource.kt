/*
 * Value holder pairing a resource id with its mappings and inventory.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarWrittenResource(val resourceId: String, val mappings: List<DavDeviceMapping>, val inventory: DavDeviceCalendarInventory)
