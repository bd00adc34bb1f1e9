package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceTeamCalendarSharing(
    private val session: MorgaCloudSession,
    private val key: String,
    private val id: String,
) {
    /**
     * Token, user id, key and id are passed by position, so their order matters.
     */
    suspend operator fun invoke(): TeamCalendarSharing {
        return (
                DesktopMorgaCloudService.client.getTeamCalendarSharing(
                    session.accessToken,
                    session.userId,
                    key,
                    id,
                ).toDomain()
                )

    }
}
