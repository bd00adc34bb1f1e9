/*
 * Loads the signed-in user's own team calendars for a vault key on Dispatchers.IO and turns each
 * client entry into a domain summary.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.listOwnedTeamCalendarsOnIo(
    session: MorgaCloudSession,
    vaultKey: String
): List<TeamCalendarSummary> = withContext(Dispatchers.IO) {
    // Id, name, shared flag and kind are copied one to one from each entry, so an empty client
    // list gives an empty result.
    client.getOwnTeamCalendars(
        session.accessToken,
        session.userId,
        vaultKey
    ).map { calendar ->
        TeamCalendarSummary(
            calendarId = calendar.calendarId(),
            name = calendar.name(),
            shared = calendar.shared(),
            kind = calendar.kind()
        )
    }
}
