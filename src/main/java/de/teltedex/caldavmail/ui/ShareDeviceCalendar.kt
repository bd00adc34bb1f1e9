/*
 * Asks the controller for publication sharing of the calendar with the given id, passing true, and
 * returns the result unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing

internal suspend fun shareDeviceCalendar(sharingController: MorgaCloudController, id: String): TeamCalendarSharing =
    sharingController.calendarPublicationSharing(id, true)
