/*
 * Ends a session by handing its access and refresh tokens to the client on Dispatchers.IO.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.logoutOnIo(session: MorgaCloudSession) = withContext(Dispatchers.IO) {
    client.logout(session.accessToken, session.refreshToken)
}
