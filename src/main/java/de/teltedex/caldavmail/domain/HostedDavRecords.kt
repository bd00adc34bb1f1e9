/*
 * Reads one page of hosted DAV records for a collection and epoch on the IO dispatcher.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun hostedDavRecordsOnIo(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    after: Long,
    limit: Int,
    expectedSyncRevision: Long?,
): MorgaDavPrivatePage = withContext(Dispatchers.IO) {
    // Every paging argument is forwarded unchanged, including a null expected sync revision.
    DesktopMorgaCloudService.client.readHostedDavRecords(
        session, collectionId, epoch, after, limit, expectedSyncRevision,
    )
}
