/*
 * Returns the shared client's boolean attachment answer for an id, queried on the IO dispatcher
 * with the session's access token.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun hasCalendarAttachmentOnIo(session: MorgaCloudSession, id: String): Boolean =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.hasCalendarAttachment(session.accessToken, id)
    }
