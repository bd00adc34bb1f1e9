/*
 * Reads the calendar provider's stored configuration, checks it against a binding, and adapts
 * projected events to it. davCalendarConfiguredSetup derives the owner address and reminder limit
 * from the calendar row. validateDavCalendarCapabilities uses that setup to reject projections the
 * calendar cannot hold, and the two native helpers rewrite owner addresses to the stored spelling.
 */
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
     * Implementations that do not override this fail every direction change.
     */
    suspend fun changeDirection(
        batch: DavDeviceCalendarDirectionBatch,
    ) {
        error("device.calendar.direction.configuration_unavailable")
    }
}

internal fun davCalendarConfiguredSetup(
    binding: DavDeviceBinding,
    calendar: DavDeviceCalendarRow
): DavDeviceCalendarSetup {
    // A missing owner, or a reminder maximum that is missing or not numeric, makes the
    // configuration unusable.
    val storedOwner = calendar["ownerAccount"]
        ?: throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    val maximum = calendar["maxReminders"]?.toIntOrNull()
        ?: throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    // An owner equal to the native account name is stored as an empty address
    val ownerAddress = storedOwner.takeUnless {
        it == binding.nativeAccountName
    }.orEmpty()
    // A setup that fails its own validation, or a calendar row whose state does not match the
    // binding and setup, is reported as provider_configuration.
    val setup = try {
        DavDeviceCalendarSetup(ownerAddress, maximum).also { it.validate() }
    } catch (_: IllegalArgumentException) {
        throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    }
    if (!DavDeviceCalendarConfigurationState(calendar.values).matches(binding, setup)) {
        throw DavDeviceCalendarProjectionUnsupported("provider_configuration")
    }
    return setup
}

internal fun davCalendarNativeAttendees(
    event: DavDeviceProjectedCalendarEvent,
    owner: String
): List<Map<String, String?>> = event.attendees.map { attendee ->
    if (attendee["attendeeEmail"].equals(owner, true)) {
        attendee + ("attendeeEmail" to owner)
    } else attendee
}

internal fun davCalendarNativeValues(
    event: DavDeviceProjectedCalendarEvent,
    owner: String
): Map<String, String?> = event.values.let { values ->
    if (values["organizer"].equals(owner, true)) {
        values + ("organizer" to owner)
    } else values
}

internal fun validateDavCalendarCapabilities(
    binding: DavDeviceBinding,
    calendar: DavDeviceCalendarRow,
    projection: DavDeviceCalendarProjection
): DavDeviceCalendarSetup {
    val setup = davCalendarConfiguredSetup(binding, calendar)
    // With no owner address, the projection may not name participants. Otherwise, one of the
    // participants must equal the owner, ignoring case.
    if (setup.ownerAddress.isEmpty()) {
        if (projection.participantAddresses.isNotEmpty()) {
            throw DavDeviceCalendarProjectionUnsupported("participant_owner")
        }
    } else if (!projection.participantAddresses.any {
            it.equals(setup.ownerAddress, true)
        }) {
        throw DavDeviceCalendarProjectionUnsupported("participant_owner")
    }
    projection.events.forEach { event ->
        if (event.reminders.size > setup.maxReminders) {
            throw DavDeviceCalendarProjectionUnsupported("provider_reminders")
        }
        // Only reminders with method "1" are supported by the provider
        if (event.reminders.any { it["method"] != "1" }) {
            throw DavDeviceCalendarProjectionUnsupported("provider_reminders")
        }
        // A non-zero self status needs an attendee row for the owner; a missing status counts as
        // 0.
        if ((event.values["selfAttendeeStatus"] ?: "0") != "0" &&
            event.attendees.none {
                it["attendeeEmail"]?.equals(setup.ownerAddress, true) == true
            }
        ) {
            throw DavDeviceCalendarProjectionUnsupported("participant_owner")
        }
    }
    return setup
}
