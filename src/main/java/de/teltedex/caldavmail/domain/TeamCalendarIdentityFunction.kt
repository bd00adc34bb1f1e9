/*
 * Exposes the service call that enables a team calendar identity as a suspend function of session
 * and credential, returning the string it produces.
 */
package de.teltedex.caldavmail.domain

internal class TeamCalendarIdentityFunction(
    private val service: MorgaCloudService,
) : suspend (MorgaCloudSession, String) -> String {
    override suspend fun invoke(
        session: MorgaCloudSession,
        credential: String,
    ): String {
        return service.enableTeamCalendarIdentity(session, credential)
    }
}
