package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.TeamCalendarCrypto

/** Sets the shared time buffers of a publication and returns the updated sharing snapshot. */
internal fun setPublicationSharedBuffersOnIo(
    session: MorgaCloudSession, key: String, id: String, expected: Long, buffers: CalendarShareTimeBuffers,
): TeamCalendarSharing =
    DesktopMorgaCloudService.client.setPublicationSharedBuffers(
        session.accessToken, session.userId, key, id, expected,
        TeamCalendarCrypto.ShareBuffers(buffers.beforeMinutes, buffers.afterMinutes),
    ).toDomain()
