/*
 * Creates a team calendar through the shared client on the IO dispatcher and maps the response
 * into a summary holding its id, name, sharing flag and kind.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createTeamCalendarOnIo(
    session: MorgaCloudSession,
    vaultKey: String,
    id: String,
    name: String
): TeamCalendarSummary = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.createTeamCalendar(session.accessToken, session.userId, vaultKey, id, name).let {
        TeamCalendarSummary(it.calendarId(), it.name(), it.shared(), it.kind())
    }
}
