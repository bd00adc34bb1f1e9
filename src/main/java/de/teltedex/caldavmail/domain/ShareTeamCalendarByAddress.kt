/*
 * Shares a team calendar with an e-mail address through the shared desktop client and returns the
 * reply as a domain sharing snapshot.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * The role is sent in its wire form, and null buffers stay null instead of becoming zero-minute
 * buffers.
 */
internal fun shareTeamCalendarByAddressOnIo(
    session: MorgaCloudSession,
    key: String,
    id: String,
    email: String,
    replacementFingerprint: String?,
    role: TeamCalendarRole,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing = DesktopMorgaCloudService.client.shareTeamCalendarByAddress(
    session.accessToken, session.userId, key, id, email,
    replacementFingerprint, role.wire,
    buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
).toDomain()
