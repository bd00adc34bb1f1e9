package de.teltedex.caldavmail.domain

class MorgaHostedDavTeamCalendars(
    private val collection: MorgaOwnedCollection,
    private val transport: MorgaHostedDavTeamTransport,
) {
    /**
     * Records in ids must agree on one interpretation time zone; two distinct zones throw
     * IllegalArgumentException, and none falls back to the default zone.
     */
    private fun candidateContextFor(
        cohort: TeamCalendarOriginalCohort,
        ids: Set<String>,
    ): String =
        cohort.records
            .filter { it.recordId in ids }
            .mapNotNull { it.original?.document?.interpretationTimeZone }
            .distinct()
            .also { require(it.size <= 1) }
            .singleOrNull()
            ?: calendarOriginalDefaultTimeZone()

    /**
     * A null raw file gives null; otherwise it must hold exactly one non-blank base UID, so an
     * empty file or mixed UIDs throw.
     */
    private fun candidateUid(raw: String?, context: String): String? =
        raw?.let { readCalendarFileInContext(it, context).map(::calendarBaseUid).distinct() }
            ?.also { require(it.size == 1 && it.single().isNotBlank()) }
            ?.single()

    /**
     * A null selection matches no rows.
     */
    private fun receiveRows(
        snapshot: CalendarEventStoreSnapshot,
        selected: String?,
    ): List<StoredCalendarEvent> =
        snapshot.records.filter { calendarBaseUid(it.event) == selected }

    private fun editorFiles(
        owner: MorgaHostedDavTeamCalendars,
        snapshot: TeamCalendarOriginalSnapshot,
    ) = owner.transport.files(snapshot.keyEpoch)

    private data class Candidate(
        val cohort: TeamCalendarOriginalCohort,
        val state: MorgaDavTeamResource,
        val oldUid: String?,
        val incomingUid: String?,
        val local: String?,
        val remote: String?,
        val context: String,
        val rebind: MorgaDavTeamResource?,
        val deferredDeletion: Boolean,
        val conflict: MorgaDavTeamConflict?,
    )

}
