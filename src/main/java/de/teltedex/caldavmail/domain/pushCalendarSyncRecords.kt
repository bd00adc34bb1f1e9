/*
 * Pushes calendar sync changes through the cloud client on the IO dispatcher together with the
 * expected calendar revision, first converting each change to protocol form.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pushCalendarSyncRecordsOnIo(
    session: MorgaCloudSession,
    expectedCalendarRevision: Long,
    changes: List<MorgaSyncChange>
): MorgaSyncApplyResult = withContext(Dispatchers.IO) {
    val result = DesktopMorgaCloudService.client.pushCalendarSyncRecords(
        session.accessToken,
        expectedCalendarRevision,
        changes.map { it.toProtocolChange() }
    )
    // Each applied record keeps its type, id and revision, and the result's current revision is
    // passed alongside them.
    morgaSyncApplyResult(
        result.applied.map { applied ->
            MorgaSyncAppliedRecord(applied.type, applied.id, applied.revision)
        },
        result.currentRevision
    )
}
