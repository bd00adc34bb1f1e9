/*
 * Pairs a team calendar original reference with its source members; toString hides both.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalRemoteGroup(
    val reference: TeamCalendarOriginalReference,
    val members: List<CalendarOriginalSourceMember>,
) {
    override fun toString(): String = "TeamCalendarOriginalRemoteGroup([redacted])"
}
