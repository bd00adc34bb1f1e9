/*
 * Reads a HostedDAV team snapshot by passing the session, key, collection, epoch and team id
 * straight to the client.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.readHostedDavTeamOnIo(
    session: MorgaCloudSession,
    key: String,
    collectionId: String,
    epoch: Long,
    teamId: String,
): MorgaDavTeamSnapshot = client.readHostedDavTeam(session, key, collectionId, epoch, teamId)
