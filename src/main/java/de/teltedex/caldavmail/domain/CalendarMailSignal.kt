/*
 * Groups a calendar mail's sender, raw text, event fields, attendees, their invitation answers and
 * a comment.
 */
package de.teltedex.caldavmail.domain

/**
 * The time zone id is "UTC" when a caller omits it.
 */
data class CalendarMailSignal(
    val sender: String,
    val raw: String,
    val method: String,
    val uid: String,
    val sequence: Int,
    val stamp: String,
    val organizer: String,
    val recurrenceId: String,
    val attendees: List<String>,
    val statuses: Map<String, InvitationAnswer>,
    val comment: String,
    val timeZoneId: String = "UTC"
)
