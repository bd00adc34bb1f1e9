/*
 * Data class implementing TeamCalendarOriginalSnapshot, adding a collection id and DAV epoch to
 * the shared snapshot fields, with metadata defaulting to null.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamSnapshot(
    val collectionId: String,
    val davEpoch: Long,
    override val teamId: String,
    override val revision: Long,
    override val keyEpoch: Long,
    override val rotationRequired: Boolean,
    override val bufferRevision: Long,
    override val busyBuffers: CalendarShareTimeBuffers?,
    override val detailsBuffers: CalendarShareTimeBuffers?,
    override val records: List<MorgaDavTeamRecord>,
    override val metadata: TeamCalendarProtectedMetadata? = null,
    override val ownerId: String = "",
) : TeamCalendarOriginalSnapshot {
    /**
     * The role is computed, not stored, so every instance reports owner whatever its fields hold.
     */
    override val role: String
        get() = "owner"

    /**
     * Replaces the generated data-class toString so only the record count is printed and every
     * other field stays out of string output.
     */
    override fun toString(): String = "MorgaDavTeamSnapshot(records=${records.size}, [redacted])"
}
