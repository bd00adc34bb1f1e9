/*
 * Read-only view of a team calendar original's revisions, key epoch, buffers, records and
 * metadata; buffers and metadata may be null.
 */
package de.teltedex.caldavmail.domain

interface TeamCalendarOriginalSnapshot {
    val teamId: String
    val revision: Long
    val keyEpoch: Long
    val rotationRequired: Boolean
    val bufferRevision: Long
    val busyBuffers: CalendarShareTimeBuffers?
    val detailsBuffers: CalendarShareTimeBuffers?
    val records: List<MorgaDavTeamRecord>
    val metadata: TeamCalendarProtectedMetadata?
    val role: String
    val ownerId: String
}
