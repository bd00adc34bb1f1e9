package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/**
 * Shares a team calendar with a contact identified by e-mail and contact code.
 */
internal fun shareTeamCalendarWithContactOnIo(
    session: MorgaCloudSession, key: String, id: String,
    email: String, code: String, role: TeamCalendarRole,
    buffers: CalendarShareTimeBuffers?,
): TeamCalendarSharing =
    DesktopMorgaCloudService.client.shareTeamCalendarWithContact(
        session.accessToken, session.userId, key, id,
        email, code, role.wire,
        buffers?.let { TeamCalendarCrypto.ShareBuffers(it.beforeMinutes, it.afterMinutes) },
    ).toDomain()
