package de.teltedex.caldavmail.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 0)
class MorgaHostedDavTeamCalendars(
    private val session: MorgaCloudSession,
    private val key: String,
    private val service: MorgaCloudService,
    private val documents: CalendarOriginalDocuments,
) {
    private val guard: suspend () -> Unit
    private val teamId: String
    private val transport: MorgaHostedDavTeamTransport
    private val resources: MorgaHostedDavTeamResources
    private var current: MorgaDavTeamSnapshot? = null

    suspend fun edit(
        id: String,
        revision: Long,
        event: CalendarEvent?,
        occurrence: CalendarEvent? = null,
        participant: String? = null,
        confirmCreate: Boolean = false,
    ): TeamCalendarOriginalEditResult {
        val cohort = initialize()
        // Writes are refused while any DAV resource still has a pending version to compare.
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().write(id, revision, event, occurrence, participant, confirmCreate)
    }

    suspend fun rename(expected: TeamCalendarFeed, name: String): TeamCalendarFeed {
        val cohort = initialize()
        check(resources.current(cohort.snapshot).none(MorgaDavTeamResource::pending)) {
            "Bitte zuerst die offenen DAV-Fassungen vergleichen."
        }
        return editor().rename(expected, name)
    }

    private fun editor() = TeamCalendarOriginalEditor(
        teamId,
        session,
        key,
        service,
        documents,
        { transport.read() },
        { snapshot -> MorgaDavTeamMutationService(key, service, snapshot) },
        { state, prepared ->
            require(state is MorgaDavTeamSnapshot)
            val result = execute(state, "team_source", "source.index", 0L, prepared, emptyList(), null)
            TeamCalendarOriginalWriteReceipt(result.teamId, result.revision, result.keyEpoch, result.metadataRevision, result.applied)
        },
        guard,
    )
}
