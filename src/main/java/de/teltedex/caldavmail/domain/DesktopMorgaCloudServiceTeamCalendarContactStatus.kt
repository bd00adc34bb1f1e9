/*
 * Asks the shared cloud client for one email's team-calendar contact status, authorized by the
 * session access token.
 */
package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceTeamCalendarContactStatus(
    private val session: MorgaCloudSession,
    private val email: String,
) {

    suspend operator fun invoke(): String {
        return (DesktopMorgaCloudService.client.teamCalendarContactStatus(session.accessToken, email))

    }
}
