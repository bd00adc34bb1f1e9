/*
 * Fetches the device ids known for the session's access token, running the client call on
 * Dispatchers.IO.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.listKnownDeviceIdsOnIo(session: MorgaCloudSession): List<String> =
    withContext(Dispatchers.IO) {
        client.listDeviceIds(session.accessToken)
    }
