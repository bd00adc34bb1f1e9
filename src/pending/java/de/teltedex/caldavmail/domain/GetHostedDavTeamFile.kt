package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs on the IO dispatcher and delegates to the overload that takes the shared desktop client
 * explicitly.
 */
suspend fun getHostedDavTeamFile(
    session: MorgaCloudSession, collectionId: String, epoch: Long, teamId: String, id: String,
): MorgaVaultCipher = withContext(Dispatchers.IO) {
    getHostedDavTeamFile(DesktopMorgaCloudService.client, session, collectionId, epoch, teamId, id)
}
