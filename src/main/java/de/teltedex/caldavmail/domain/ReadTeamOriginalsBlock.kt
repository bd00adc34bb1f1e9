/*
 * Returns the client's team-originals snapshot for one team, passing the session and key
 * unchanged.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.readTeamOriginalsOnIo(
    session: MorgaCloudSession,
    key: String,
    teamId: String,
): MorgaTeamOriginalSnapshot = client.readTeamOriginals(session, key, teamId)
