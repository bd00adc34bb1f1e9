/*
 * Implements the device calendar configuration contract for the Windows build, where both calls
 * throw IllegalStateException via error(), saying DAV device calendars are unavailable on Windows.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDavDeviceCalendarConfiguration : DavDeviceCalendarConfiguration {
    override suspend fun read(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider
    ): DavDeviceCalendarConfigurationState = error("DAV-Gerätekalender stehen unter Windows nicht zur Verfügung.")

    /**
     * Throws before using the operation or setup, so no initialization work happens.
     */
    override suspend fun initialize(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
        operation: DavDeviceOperation,
        setup: DavDeviceCalendarSetup
    ): Unit = error("DAV-Gerätekalender stehen unter Windows nicht zur Verfügung.")
}
