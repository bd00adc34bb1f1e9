package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends both tokens so the server can end the access and refresh tokens together.
 */
suspend fun DesktopMorgaCloudService.logout(session: MorgaCloudSession) = withContext(Dispatchers.IO) {
    client.logout(session.accessToken, session.refreshToken)
}
