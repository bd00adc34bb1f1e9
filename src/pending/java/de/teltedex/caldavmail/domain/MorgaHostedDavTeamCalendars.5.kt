package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val resources: MorgaHostedDavTeamResources,
) {
    private var current: MorgaDavTeamSnapshot? = null

    // Applies each pending resource against a freshly read cohort; conflicts are collected
    // for review and their event uids are held back when publishing.
    suspend fun synchronize(): MorgaDavTeamSyncResult {
        var cohort = initialize()
        var received = 0
        var reviewedSnapshot = cohort.snapshot
        val conflicts = mutableListOf<MorgaDavTeamConflict>()
        val staged = resources.current(reviewedSnapshot)
        // Deletions go last; sortedBy is stable, so the rest keep their order. Only uris are kept,
        // since each resource is looked up again.
        staged.filter(MorgaDavTeamResource::pending).sortedBy { if (it.deletion) 1 else 0 }.map { it.uri }.forEach { uri ->
            cohort = read()
            val current = resources.current(cohort.snapshot)
            // single throws if the uri is missing or appears twice in the fresh view.
            val resource = current.single { it.uri == uri }
            if (!resource.pending) return@forEach
            val changed = candidate(cohort, resource, current)
            if (changed.deferredDeletion) return@forEach
            if (changed.conflict != null) {
                conflicts += changed.conflict
                return@forEach
            }
            receive(changed, null)
            received++
        }
        val reviewed = if (conflicts.isEmpty()) emptyList() else reviewConflicts()
        // Base uids from both local and remote sides of each reviewed conflict.
        val ambiguous = reviewed.flatMap { reviewedValue ->
            listOfNotNull(reviewedValue.local, reviewedValue.remote).flatMap { content ->
                readCalendarFileInContext(content, reviewedValue.interpretationTimeZone).map(::calendarBaseUid)
            }
        }.toSet()
        return MorgaDavTeamSyncResult(publishCurrent(ambiguous), received, reviewed)
    }

}
