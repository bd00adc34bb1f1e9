/*
 * Collects an optional source change, a list of changes and an optional metadata change.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalPreparation(
    val source: MorgaDavTeamChange?,
    val changes: List<MorgaDavTeamChange>,
    val metadata: TeamCalendarMetadataChange? = null
)
