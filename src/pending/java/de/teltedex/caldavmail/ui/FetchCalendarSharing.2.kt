package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing

/**
 * Loads sharing details for one calendar option, telling the controller whether it is
 * device-local.
 */
internal suspend fun fetchCalendarSharing(
    sharingController: MorgaCloudController,
    option: AccountCalendarOption
): TeamCalendarSharing {
    // Calendars stored on the device carry this placeholder account
    val localCalendar = option.accountEmail == "@device.local"
    return sharingController.calendarPublicationSharing(option.id, localCalendar)
}
