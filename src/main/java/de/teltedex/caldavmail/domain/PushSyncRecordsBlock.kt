/*
 * Pushes local sync changes to the cloud client and returns which records it applied.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DesktopMorgaCloudService.pushSyncRecordsOnIo(
    session: MorgaCloudSession,
    changes: List<MorgaSyncChange>,
): MorgaSyncApplyResult {
    // Converts each domain change to its protocol form first; the client call authenticates with
    // the session's access token.
    val result = client.pushSyncRecords(
        session.accessToken,
        changes.map { it.toProtocolChange() },
    )
    // Copies type, id and revision of each applied record and keeps the client's current revision.
    return morgaSyncApplyResult(
        result.applied.map { MorgaSyncAppliedRecord(it.type, it.id, it.revision) },
        result.currentRevision,
    )
}
