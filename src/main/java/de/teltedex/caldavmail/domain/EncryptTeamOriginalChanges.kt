/*
 * Runs encryption of team-original changes against a snapshot on the IO dispatcher and returns the
 * shared client's string result unchanged.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Here source is required and cannot be null.
 */
internal suspend fun encryptTeamOriginalChangesOnIo(
    session: MorgaCloudSession,
    key: String,
    snapshot: MorgaTeamOriginalSnapshot,
    changes: List<MorgaDavTeamChange>,
    source: MorgaDavTeamChange,
    metadata: TeamCalendarMetadataChange?,
): String = withContext(Dispatchers.IO) {
    DesktopMorgaCloudService.client.encryptTeamOriginalChanges(session, key, snapshot, changes, source, metadata)
}
