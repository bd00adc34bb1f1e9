/*
 * Rotates a team calendar's keys through the shared desktop client and returns the domain sharing
 * snapshot.
 */
package de.teltedex.caldavmail.domain

internal fun rotateTeamCalendarKeysOnIo(session: MorgaCloudSession, key: String, id: String): TeamCalendarSharing =
    DesktopMorgaCloudService.client.rotateTeamCalendarKeys(session.accessToken, session.userId, key, id).toDomain()
