package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val teamId: String,
    private val resources: MorgaHostedDavTeamResources,
) {
    private var current: MorgaDavTeamSnapshot? = null

    // Builds a candidate for every pending resource and keeps the ones that carry a conflict.
    suspend fun reviewConflicts(): List<MorgaDavTeamConflict> {
        val cohort = initialize()
        val states = resources.current(cohort.snapshot)
        return states
            .filter { it.pending }
            .mapNotNull { candidate(cohort, it, states).conflict }
    }

    // Applies the chosen resolution only if the reviewed conflict still matches the current state.
    suspend fun resolve(
        reviewed: MorgaDavTeamConflict,
        choice: MorgaDavConflictResolution,
    ): MorgaDavTeamSyncResult {
        require(
            reviewed.collectionId == collection.id
                && reviewed.epoch == collection.keyEpoch
                && reviewed.teamId == teamId
        )
        val cohort = initialize()
        val states = resources.current(cohort.snapshot)
        // Throws if no pending state has this URI or more than one does.
        val state = states.single { it.uri == reviewed.uri && it.pending }
        val candidate = candidate(cohort, state, states)
        // The conflict is rebuilt from fresh state, so any change since review makes it unequal
        // and the stale review is rejected.
        require(candidate.conflict == reviewed) {
            "Die Fassungen wurden inzwischen geändert. Bitte erneut vergleichen."
        }
        // Refused whatever the choice; checked after staleness so a changed conflict reports that
        // first.
        require(reviewed.reason != "uid_collision") {
            "Diese Termin-UID gehört bereits zu einer anderen DAV-Ressource."
        }
        receive(candidate, choice)
        return synchronize()
    }
}
