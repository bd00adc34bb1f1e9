/*
 * Fetches the sharing settings of a team calendar feed from the cloud controller, using the feed's
 * id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.TeamCalendarFeed
import de.teltedex.caldavmail.domain.TeamCalendarSharing

internal suspend fun fetchTeamSharing(
    cloudController: MorgaCloudController,
    team: TeamCalendarFeed,
): TeamCalendarSharing = cloudController.teamCalendarSharing(team.id)
