/*
 * Reports one record edit: its revision, the new and previous events (either may be null) and the
 * feed.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarOriginalEditResult(
    val recordId: String,
    val revision: Long,
    val event: CalendarEvent?,
    val feed: TeamCalendarFeed,
    val previous: CalendarEvent?
) {
    override fun toString(): String = "TeamCalendarOriginalEditResult([redacted])"
}
