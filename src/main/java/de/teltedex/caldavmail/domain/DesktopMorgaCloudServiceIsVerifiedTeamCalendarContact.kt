/*
 * Asks the client on Dispatchers.IO whether an email counts as a verified team calendar contact
 * under the given key, using the session's access token and user id.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.isVerifiedTeamCalendarContactOnIo(
    session: MorgaCloudSession,
    key: String,
    email: String
): Boolean = withContext(Dispatchers.IO) {
    client.isVerifiedTeamCalendarContact(
        session.accessToken,
        session.userId,
        key,
        email
    )
}
