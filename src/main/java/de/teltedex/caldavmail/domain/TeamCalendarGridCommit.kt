/*
 * Holds one calendar record commit with its previous revision and optional payload, events and
 * feed.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarGridCommit(
    val calendarId: String,
    val recordId: String,
    val previousRevision: Long,
    val record: TeamCalendarPayload?,
    val event: CalendarEvent?,
    val deletedEvent: CalendarEvent? = null,
    val feed: TeamCalendarFeed? = null
) {
    /**
     * Replaces the generated toString so that no field value appears in its output.
     */
    override fun toString(): String = "TeamCalendarGridCommit([redacted])"
}
