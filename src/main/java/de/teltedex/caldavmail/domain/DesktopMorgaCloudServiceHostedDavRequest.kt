/*
 * Moves a hosted DAV request onto Dispatchers.IO and returns the client's string reply, passing
 * session, method, endpoint, query, body and changes through unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun DesktopMorgaCloudService.hostedDavRequestOnIo(
    session: MorgaCloudSession,
    method: String,
    endpoint: String,
    query: Map<String, String>,
    body: String?,
    changes: List<MorgaSyncChange>?
): String = withContext(Dispatchers.IO) {
    client.requestHostedDav(session, method, endpoint, query, body, changes)
}
