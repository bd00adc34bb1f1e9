/*
 * Fetches the sharing settings of a team calendar by passing its id to the controller and
 * returning the controller's result.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSharing

internal suspend fun loadTeamCalendarSharing(
    controller: MorgaCloudController,
    calendar: TeamCalendarFeed,
): TeamCalendarSharing = controller.teamCalendarSharing(calendar.id)
