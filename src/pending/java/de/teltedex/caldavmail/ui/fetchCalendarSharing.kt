package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing

/**
 * Loads publication sharing for an account calendar.
 */
internal suspend fun fetchCalendarSharing(
    source: AccountCalendarOption,
    cloudController: MorgaCloudController,
): TeamCalendarSharing = cloudController.calendarPublicationSharing(
    requestId = source.id,
    local = source.accountEmail == "@morga.local" ||
        source.accountEmail == "@device.local",
)
