package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and delegates to the overload that takes the shared desktop client
 * explicitly.
 */
internal suspend fun getHostedDavTeamFileOnIo(
    session: MorgaCloudSession, collectionId: String, epoch: Long, teamId: String, id: String,
): MorgaVaultCipher = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.getHostedDavTeamFile(session, collectionId, epoch, teamId, id)
}
