/*
 * Fetches a calendar attachment by id on the IO dispatcher, sending only the session's access
 * token.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun getCalendarAttachmentOnIo(session: MorgaCloudSession, id: String): MorgaVaultCipher =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.getCalendarAttachment(session.accessToken, id).toDomain()
    }
