/*
 * Stores publication time buffers through the shared client's team calendar event write and
 * returns its Long result.
 */
package de.teltedex.caldavmail.domain

internal class DesktopMorgaCloudServiceWritePublicationTimeBuffers(
    private val session: MorgaCloudSession,
    private val key: String,
    private val calendarId: String,
    private val recordId: String,
    private val revision: Long,
    private val busy: String,
    private val details: String,
) {
    suspend operator fun invoke(): Long {
        // Differs from an ordinary event write only by taking non-null busy and details and by
        // passing a trailing true.
        return (DesktopMorgaCloudService.client.writeTeamCalendarEvent(
            session.accessToken,
            session.userId,
            key,
            calendarId,
            recordId,
            revision,
            busy,
            details,
            true,
        ))

    }
}
