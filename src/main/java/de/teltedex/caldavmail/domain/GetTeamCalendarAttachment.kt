/*
 * Fetches an attachment scoped to one team calendar on the IO dispatcher, authenticating with the
 * session's access token only.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getTeamCalendarAttachmentOnIo(session: MorgaCloudSession, calendarId: String, id: String): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.getTeamCalendarAttachment(session.accessToken, calendarId, id).toDomain()
    }
