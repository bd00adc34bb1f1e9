/*
 * Exposes the service's owned team calendar listing as a suspend function of session and
 * credential, passing both through unchanged.
 */
package de.teltedex.caldavmail.domain

internal class ListOwnedTeamCalendarsFunction(
    private val service: MorgaCloudService,
) : suspend (MorgaCloudSession, String) -> List<TeamCalendarSummary> {
    override suspend fun invoke(
        session: MorgaCloudSession,
        credential: String,
    ): List<TeamCalendarSummary> {
        return service.listOwnedTeamCalendars(session, credential)
    }
}
