package de.teltedex.caldavmail.domain

import kotlinx.coroutines.sync.withLock

internal class MorgaHostedDavTeamCalendars(
    private val transport: MorgaHostedDavTeamTransport,
    private val resources: MorgaHostedDavTeamResources,
    private val store: MorgaDavTeamCalendarOriginalStore,
    private val recover: suspend (suspend (MorgaDavPendingOperation, MorgaDavTeamReceipt) -> Unit) -> Unit,
    private val teamId: String,
    private val guard: suspend () -> Unit,
    private val key: String
) {
    private var current: MorgaDavTeamSnapshot? = null

    private suspend fun initialize(): TeamCalendarOriginalCohort {
        guard()
        // Only pending operations on this team's original or index targets are replayed, under the
        // mutex. Any other operation is preserved, and the guard is checked again.
        recover { operation, receipt ->
            if ((operation.target == "team-calendar-original-v1" ||
                    operation.target == "team-calendar-original-index-v1") && operation.registration?.owner == teamId
            ) mutex.withLock {
                recordLocked(operation, receipt)
            } else {
                operation.preserve()
                guard()
            }
        }
        val snapshot = transport.read()
        current = snapshot
        // single throws if the snapshot holds no record with this team's id, or more than one.
        val team = snapshot.records.single { it.id == teamId }
        // Teams still on the legacy format are migrated before the first read.
        if (team.formatVersion == 1) bootstrap(snapshot)
        val cohort = read()
        // Rebuild the source index when metadata is missing or another team still holds a busy marker.
        if (cohort.snapshot.metadata == null ||
            cohort.snapshot.records.any { !it.deleted && it.id != teamId && it.busy?.startsWith(CollectionFields.encode("team-calendar-original-busy-v1")) == true }
        ) {
            val views = resources.current(cohort.snapshot)
            // While any resource view is pending, the rebuild is skipped and the cohort is
            // returned without rebuilding.
            if (views.any { it.pending }) return cohort
            val originals = originals(cohort.snapshot)
            val prepared = originals.prepare(cohort.snapshot, groups(view(cohort)), key)
            // When no source is prepared, nothing is written, but the cohort is still read again.
            if (prepared.source != null) execute(
                snapshot = cohort.snapshot,
                receiptPrefix = "team_source",
                metadataName = "source.index",
                formatVersion = 0L,
                prepared = prepared,
                emptyList(),
                null
            )
            // Read again so the returned cohort reflects what execute wrote rather than the
            // earlier snapshot.
            return read()
        }
        return cohort
    }

    private suspend fun bootstrap(snapshot: MorgaDavTeamSnapshot) {
        val originals = originals(snapshot)
        val prepared = originals.prepareLegacy(snapshot, key)
        execute(snapshot, "team_source", "source.index", 0L, prepared, emptyList(), null)
    }

}
