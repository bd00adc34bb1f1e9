package de.teltedex.caldavmail.domain

// This file shows part 8 of 10 of the class MorgaHostedDavTeamCalendars. This part holds the
// receive step, which prepares a received team calendar change and runs it. The members it
// uses from other parts are listed here:
//   private fun originals(snapshot: MorgaDavTeamSnapshot): TeamCalendarOriginals
//   private fun view(value: TeamCalendarOriginalCohort): CalendarEventStoreSnapshot
//   private fun groups(snapshot: CalendarEventStoreSnapshot): List<TeamCalendarOriginalGroup>
//   private fun receiveRows(snapshot: CalendarEventStoreSnapshot, selected: String): List<StoredCalendarEvent>
//   private class Candidate
//   suspend fun execute(...)
class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val session: MorgaCloudSession,
    private val key: String,
    private val documents: CalendarOriginalDocuments,
    private val teamId: String,
) {
    private suspend fun receive(value: Candidate, choice: MorgaDavConflictResolution) {
        val before = view(value.cohort)
        var proposed = before
        // LOCAL keeps the old UID when there is one; any other choice follows the incoming UID.
        val uid = if (choice == MorgaDavConflictResolution.LOCAL) value.oldUid ?: value.incomingUid else value.incomingUid
        // With LOCAL nothing is replaced, so the proposed view stays equal to the current one.
        if (choice != MorgaDavConflictResolution.LOCAL) {
            if (value.oldUid != null && value.oldUid != value.incomingUid) {
                // When the UID changed, the old UID's rows are prepared with no remote event
                // before the incoming UID is written.
                proposed = prepareTeamCalDavReplacement(documents, proposed, teamId, "", value.oldUid, receiveRows(proposed, value.oldUid), null, session.userId, value.context).snapshot
            }
            if (uid != null) {
                proposed = prepareTeamCalDavReplacement(documents, proposed, teamId, "", uid, receiveRows(proposed, uid), value.remote, session.userId, value.context).snapshot
            }
        }
        // Deleted ids are cohort records that are absent from, or marked deleted in, the proposed
        // view.
        val deleted = value.cohort.records.map { it.recordId }.toSet() - proposed.records.filter { !it.deleted }.map { it.recordId }.toSet()
        val prepared = originals(value.cohort.snapshot).prepare(value.cohort.snapshot, groups(proposed), key, deleted)
        // single throws if the team record is missing or appears twice.
        val team = value.cohort.snapshot.records.single { it.id == teamId }
        // Without a source, the preparation gets a plain team change built from the current team record.
        val change = if (prepared.source == null) prepared.copy(change = MorgaDavTeamChange(teamId, team.revision, false, team.busy, team.details, team.formatVersion)) else prepared
        // Rebind records take the place of the state records when present, and rows of either UID
        // are added.
        val identities = (value.rebind?.records ?: value.state.records).map { it.id } +
            proposed.records.filter { calendarBaseUid(it.event) in listOfNotNull(uid, value.oldUid) }.map { it.recordId }
        // toSet drops ids listed twice.
        execute(value.cohort.snapshot, "team_receive", value.state.uri, value.state.revision, change, identities.toSet().map {
            val record = value.cohort.snapshot.records.associateBy { it.id }[it]
            // Ids not found in the cohort snapshot are sent with revision 0.
            MorgaDavTeamApplied(it, record?.revision ?: 0)
        }, null, choice, value.rebind?.let { MorgaDavTeamRebind(it.uri, it.revision) })
    }

}
