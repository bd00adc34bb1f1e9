/*
 * Enables a team calendar identity for the session user with the vault key on the IO dispatcher
 * and returns the client's string result.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun enableTeamCalendarIdentityOnIo(session: MorgaCloudSession, vaultKey: String): String =
    withContext(Dispatchers.IO) {
        DesktopMorgaCloudService.client.enableTeamCalendarIdentity(session.accessToken, session.userId, vaultKey)
    }
