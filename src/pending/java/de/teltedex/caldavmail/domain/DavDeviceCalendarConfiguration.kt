package de.teltedex.caldavmail.domain

interface DavDeviceCalendarConfiguration {
    suspend fun read(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
    ): DavDeviceCalendarConfigurationState?

    suspend fun initialize(
        binding: DavDeviceBinding,
        provider: DavDeviceProvider,
        operation: DavDeviceOperation,
        setup: DavDeviceCalendarSetup,
    )

    /**
     * The default body throws, so implementations without direction support fail when a direction
     * change is requested.
     */
    suspend fun changeDirection(
        batch: DavDeviceCalendarDirectionBatch,
    ) {
        error("device.calendar.direction.configuration_unavailable")
    }
}
