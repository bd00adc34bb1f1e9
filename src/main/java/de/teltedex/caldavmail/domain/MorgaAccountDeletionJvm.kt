/*
 * Deletes the Morga cloud account on the IO dispatcher and turns HTTP failures into domain
 * exceptions.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.MorgaCloudClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MorgaCloudClient.deleteMorgaAccount(
    session: MorgaCloudSession,
    password: String,
): Boolean = withContext(Dispatchers.IO) {
    try {
        deleteAccount(session.accessToken, password)
    } catch (failure: MorgaCloudClient.HttpException) {
        // A 401 requires signing in again; any other status keeps the server's error code.
        when (failure.status) {
            401 -> throw CloudSignInRequired(failure)
            else -> throw MorgaAccountDeletionFailure(failure.errorCode, failure)
        }
    }
}
