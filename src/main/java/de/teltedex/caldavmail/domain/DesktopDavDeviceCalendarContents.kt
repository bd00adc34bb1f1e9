/*
 * Answers every calendar inventory request on Windows by throwing IllegalStateException, so
 * callers never receive an inventory.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceCalendarContents : DavDeviceCalendarContents {
    override suspend fun inventory(binding: DavDeviceBinding): DavDeviceCalendarInventory =
        error("DAV-Gerätekalender stehen unter Windows nicht zur Verfügung.")
}
