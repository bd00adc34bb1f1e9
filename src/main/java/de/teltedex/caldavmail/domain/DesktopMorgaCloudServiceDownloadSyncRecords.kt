/*
 * Downloads sync records from sinceRevision through the shared client on the IO dispatcher, capped
 * at limit, and converts the batch to domain form.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun downloadSyncRecordsOnIo(session: MorgaCloudSession, sinceRevision: Long, limit: Int): MorgaSyncBatch =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.getSyncRecords(session.accessToken, sinceRevision, limit).toDomain()
    }
