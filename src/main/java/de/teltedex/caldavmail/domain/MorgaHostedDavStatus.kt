/*
 * Holds a user's contact, calendar and team conflicts and failed collections; toString shows only
 * summed conflict and failure counts, never userId or entries.
 */
package de.teltedex.caldavmail.domain

data class MorgaHostedDavStatus(
    val userId: String,
    val identity: Long,
    val contacts: List<MorgaDavContactConflict>,
    val calendars: List<MorgaDavCalendarConflict>,
    val failedCollections: Set<String>,
    val teams: List<MorgaDavTeamConflict> = emptyList()
) {
    override fun toString() =
        "MorgaHostedDavStatus(conflicts=${contacts.size + calendars.size + teams.size}, " +
            "failed=${failedCollections.size})"
}
