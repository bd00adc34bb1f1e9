/*
 * Fetches the current sharing state of one calendar, identified by its id, without changing
 * anything first.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

/**
 * The controller's result is returned to the caller as it is.
 */
internal suspend fun reloadTeamCalendarSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
): TeamCalendarSharing =
    controller.teamCalendarSharing(calendar.calendarId)
