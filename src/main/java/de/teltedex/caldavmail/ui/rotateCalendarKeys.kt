/*
 * Asks the controller to rotate the keys of one calendar, identified by its id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

/**
 * Returns the sharing state the controller gives back after the rotation.
 */
internal suspend fun rotateCalendarKeys(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
): TeamCalendarSharing =
    controller.rotateTeamCalendarKeys(calendar.calendarId)
