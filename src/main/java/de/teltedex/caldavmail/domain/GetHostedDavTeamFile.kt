package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and delegates to the client extension on the shared desktop client.
 */
internal suspend fun getHostedDavTeamFileOnIo(
    session: MorgaCloudSession, collectionId: String, epoch: Long, teamId: String, id: String,
): MorgaVaultCipher = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.getHostedDavTeamFile(session, collectionId, epoch, teamId, id)
}
