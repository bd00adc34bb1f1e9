/*
 * Writes one team calendar record through the shared client at the given revision and returns the
 * client's Long result.
 */
package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceWriteTeamCalendarEvent(
    private val session: MorgaCloudSession,
    private val key: String,
    private val calendarId: String,
    private val recordId: String,
    private val revision: Long,
    private val busy: String?,
    private val details: String?,
) {

    /**
     * Nullable busy and details are forwarded as given, and the trailing flag is left off.
     */
    suspend operator fun invoke(): Long {
        return (DesktopMorgaCloudService.client.writeTeamCalendarEvent(
            session.accessToken,
            session.userId,
            key,
            calendarId,
            recordId,
            revision,
            busy,
            details,
        ))

    }
}
