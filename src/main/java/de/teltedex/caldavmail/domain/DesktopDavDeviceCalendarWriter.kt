/*
 * Calendar writer for the Windows build whose two operations both throw IllegalStateException
 * through error(), so no batch is applied and no written resource is ever returned.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceCalendarWriter : DavDeviceCalendarWriter {
    override suspend fun apply(batch: DavDeviceCalendarBatch): DavDeviceCalendarWrittenResource =
        error("DAV-Gerätekalender stehen unter Windows nicht zur Verfügung.")

    override suspend fun inspect(
        binding: DavDeviceBinding,
        operation: DavDeviceOperation,
        projection: DavDeviceCalendarProjection
    ): DavDeviceCalendarWrittenResource =
        error("DAV-Gerätekalender stehen unter Windows nicht zur Verfügung.")
}
