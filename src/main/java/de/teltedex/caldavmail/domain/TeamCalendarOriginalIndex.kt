/*
 * Holds the same four index fields as TeamCalendarOriginalCohort, without snapshot or records, and
 * toString hides them.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalIndex(
    val sourceMetadata: String,
    val indexReference: String,
    val index: String,
    val groups: List<TeamCalendarOriginalRemoteGroup>
) {
    override fun toString(): String = "TeamCalendarOriginalIndex([redacted])"
}
