/*
 * Holds a team snapshot, index strings, remote groups and stored events as one value.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalCohort(
    val snapshot: MorgaDavTeamSnapshot,
    val sourceMetadata: String,
    val indexReference: String,
    val index: String,
    val groups: List<TeamCalendarOriginalRemoteGroup>,
    val records: List<StoredCalendarEvent>
) {
    /**
     * Shows only the record count and hides every other field.
     */
    override fun toString(): String =
        "TeamCalendarOriginalCohort(records=${records.size}, [redacted])"
}
