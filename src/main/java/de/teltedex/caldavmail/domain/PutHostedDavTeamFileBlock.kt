/*
 * Forwards a HostedDAV team-file write to the client.
 */
package de.teltedex.caldavmail.domain

/**
 * Schreibt einen teamverschlüsselten Blob in einen HostedDAV-Ordner.
 */
internal suspend fun DesktopMorgaCloudService.putHostedDavTeamFileOnIo(
    session: MorgaCloudSession,
    collectionId: String,
    epoch: Long,
    teamId: String,
    teamEpoch: Long,
    cipher: MorgaVaultCipher,
) {
    // Unlike the attachment uploads, this passes the whole session and the domain cipher as they
    // are, without protocol conversion.
    client.putHostedDavTeamFile(
        session,
        collectionId,
        epoch,
        teamId,
        teamEpoch,
        cipher,
    )
}
