/*
 * Runs encryption of hosted DAV team changes against a snapshot on the IO dispatcher and returns
 * the shared client's string result unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unlike the team-original variant, source may be null here.
 */
internal suspend fun encryptHostedDavTeamChangesOnIo(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaDavTeamSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange?,
    metadata: TeamCalendarMetadataChange?,
): String = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.encryptHostedDavTeamChanges(session, key, snapshot, changes, source, metadata)
}
