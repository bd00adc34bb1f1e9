package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * Apply one sharing edit and return the domain sharing snapshot.
 */
internal fun setTeamCalendarMemberOnIo(
    session: MorgaCloudSession,
    key: String,
    id: String,
    recipient: String,
    expected: TeamCalendarRole?,
    role: TeamCalendarRole?,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing = DesktopMorgaCloudService.client.setTeamCalendarMember(
    session.accessToken, session.userId, key, id, recipient,
    expected?.wire, role?.wire,
    buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
).toDomain()
