/*
 * Pairs a calendar original reference with its source members, and toString hides both.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalGroup(
    val document: CalendarOriginalReference,
    val members: List<CalendarOriginalSourceMember>
) {
    override fun toString(): String = "TeamCalendarOriginalGroup([redacted])"
}
