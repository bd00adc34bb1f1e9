/*
 * Exchanges a session's refresh token for new tokens on the IO dispatcher, maps client failures to
 * domain errors and returns a copy of the session with the new token fields.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.refreshMorgaSession(session: MorgaCloudSession): MorgaCloudSession =
    withContext(Dispatchers.IO) {
        val tokens = try {
            // An empty prepared token means a plain refresh; otherwise the prepared token is sent
            // together with the current one.
            if (session.preparedRefreshToken.isEmpty()) refresh(session.refreshToken)
            else refreshPrepared(session.refreshToken, session.preparedRefreshToken)
        } catch (failure: MorgaCloudClient.RefreshNotSentException) {
            throw CloudRefreshNotSent(failure)
        } catch (failure: MorgaCloudClient.HttpException) {
            // Only a 401 with this error code forces sign-in; other HTTP failures propagate
            // unchanged.
            if (failure.status == 401 && failure.errorCode == "invalid_refresh_token") {
                throw CloudSignInRequired(failure)
            }
            throw failure
        }
        session.copy(
            accessToken = tokens.accessToken,
            refreshToken = tokens.refreshToken,
            accessExpiresAtEpochMillis = tokens.accessExpiresAtEpochMillis,
            refreshExpiresAtEpochMillis = tokens.refreshExpiresAtEpochMillis,
        )
    }
