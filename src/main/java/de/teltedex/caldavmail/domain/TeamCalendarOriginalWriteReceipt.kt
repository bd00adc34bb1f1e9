/*
 * Reports what a team calendar original write applied, with its revisions and key epoch; toString
 * prints every field unredacted.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalWriteReceipt(
    val teamId: String,
    val revision: Long,
    val keyEpoch: Long,
    val metadataRevision: Long,
    val applied: List<MorgaDavTeamApplied>,
) {
    override fun toString(): String =
        "TeamCalendarOriginalWriteReceipt(teamId=$teamId, revision=$revision, keyEpoch=$keyEpoch, metadataRevision=$metadataRevision, applied=$applied)"
}
