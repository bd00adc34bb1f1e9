package de.teltedex.caldavmail.domain

/**
 * Each call runs inside withTeamCalendarSession and hands the session and team calendar key it
 * receives straight to the service.
 */
class MorgaCloudController {
    /**
     * The service and its client are created once per controller and shared by all calls.
     */
    private val service = MorgaCloudService(MorgaCloudClient())

    internal suspend fun setPublicationSharedBuffers(
        id: String,
        expected: Long,
        buffers: CalendarShareTimeBuffers
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setPublicationSharedBuffers(session, key, id, expected, buffers)
    }

    /**
     * Only the recipient is trimmed here; the buffers default to null when the caller gives none.
     */
    suspend fun setTeamCalendarMember(
        id: String,
        recipient: String,
        expected: TeamCalendarRole?,
        role: TeamCalendarRole?,
        buffers: CalendarShareTimeBuffers? = null
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.setTeamCalendarMember(session, key, id, recipient.trim(), expected, role, buffers)
    }

    /**
     * The code is trimmed before it is passed on, but the email is passed as given.
     */
    suspend fun shareTeamCalendarWithContact(
        id: String,
        email: String,
        code: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers? = null
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.shareTeamCalendarWithContact(session, key, id, email, code.trim(), role, buffers)
    }

    suspend fun isVerifiedTeamCalendarContact(email: String): Boolean = withTeamCalendarSession { session, key ->
        service.isVerifiedTeamCalendarContact(session, key, email)
    }

    suspend fun teamCalendarContact(email: String): TeamCalendarContact = withTeamCalendarSession { session, key ->
        service.teamCalendarContact(session, key, email)
    }

    suspend fun shareTeamCalendarByAddress(
        id: String,
        email: String,
        replacementFingerprint: String,
        role: TeamCalendarRole,
        buffers: CalendarShareTimeBuffers?
    ): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.shareTeamCalendarByAddress(session, key, id, email, replacementFingerprint, role, buffers)
    }

    // The status lookup only needs the session, not the team calendar key.
    suspend fun teamCalendarContactStatus(email: String): String = withTeamCalendarSession { session, _ ->
        service.teamCalendarContactStatus(session, email)
    }

    suspend fun rotateTeamCalendarKeys(id: String): TeamCalendarSharing = withTeamCalendarSession { session, key ->
        service.rotateTeamCalendarKeys(session, key, id)
    }

}
