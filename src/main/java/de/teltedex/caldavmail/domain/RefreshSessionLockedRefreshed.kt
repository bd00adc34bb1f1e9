/*
 * Refreshes the session through the controller: the prepared-token path is used when a token is
 * available, otherwise the legacy path.
 */
package de.teltedex.caldavmail.domain

internal class RefreshSessionLockedRefreshed(
    private val session: MorgaCloudSession,
    private val controller: MorgaCloudController,
) {
    suspend operator fun invoke(): MorgaCloudSession? {
        // The service is asked for a token only when the session holds none, and a null reply
        // counts as empty.
        val prepared = session.preparedRefreshToken.ifEmpty { controller.service.prepareRefreshToken().orEmpty() }
        return if (prepared.isNotEmpty()) {
            controller.refreshPreparedSession(session, prepared)
        } else {
            controller.refreshLegacySession(session)
        }
    }
}
