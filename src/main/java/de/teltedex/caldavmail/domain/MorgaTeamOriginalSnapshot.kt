/*
 * Holds one team calendar's state for TeamCalendarOriginalSnapshot: revision, key epoch, rotation
 * flag, buffer settings, records, metadata, role and owner.
 */
package de.teltedex.caldavmail.domain

data class MorgaTeamOriginalSnapshot(
    override val teamId: String,
    override val revision: Long,
    override val keyEpoch: Long,
    override val rotationRequired: Boolean,
    override val bufferRevision: Long,
    override val busyBuffers: CalendarShareTimeBuffers?,
    override val detailsBuffers: CalendarShareTimeBuffers?,
    override val records: List<MorgaDavTeamRecord>,
    override val metadata: TeamCalendarProtectedMetadata?,
    override val role: String,
    override val ownerId: String
) : TeamCalendarOriginalSnapshot {
    /**
     * Prints only the record count, so logging the snapshot leaves every other field out, though
     * equals and copy still use all fields.
     */
    override fun toString(): String =
        "MorgaTeamOriginalSnapshot(records=${records.size}, [redacted])"
}
