/*
 * Looks up publication sharing for a calendar option through the cloud controller, passing along
 * whether the calendar counts as local.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing

internal suspend fun fetchCalendarSharing(
    source: AccountCalendarOption,
    cloudController: MorgaCloudController,
): TeamCalendarSharing = cloudController.calendarPublicationSharing(
    source.id,
    source.accountEmail == "@morga.local" ||
        source.accountEmail == "@device.local",
)

internal suspend fun fetchCalendarSharing(
    sharingController: MorgaCloudController,
    option: AccountCalendarOption
): TeamCalendarSharing {
    // Calendars stored on the device carry this placeholder account
    val localCalendar = option.accountEmail == "@device.local"
    return sharingController.calendarPublicationSharing(option.id, localCalendar)
}
