/*
 * Loads the sharing state of a team calendar through the controller, keyed only by the summary's
 * calendar id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarSharing
import de.teltedex.caldavmail.domain.TeamCalendarSummary

internal suspend fun fetchTeamCalendarSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarSummary,
): TeamCalendarSharing = controller.teamCalendarSharing(calendar.calendarId)
