/*
 * Contact inventory for Windows that throws IllegalStateException on every call, reporting that
 * DAV device address books are unavailable.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceContactContents : DavDeviceContactContents {
    override suspend fun inventory(binding: DavDeviceBinding): DavDeviceContactInventory =
        error("DAV-Geräteadressbücher stehen unter Windows nicht zur Verfügung.")
}
