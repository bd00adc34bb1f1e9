/*
 * Confirms a team calendar peer by code through the shared client on the IO dispatcher, passing a
 * null calendarId through unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun confirmTeamCalendarPeerOnIo(
    session: MorgaCloudSession,
    vaultKey: String,
    code: String,
    calendarId: String?
): Unit = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.confirmTeamCalendarPeer(session.accessToken, session.userId, vaultKey, code, calendarId)
}
