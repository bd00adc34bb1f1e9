package de.teltedex.caldavmail.domain

/**
 * A team calendar or publication as the cloud lists it: kind is "team" or "publication", shared
 * tells whether anyone besides the owner is a member.
 */
data class TeamCalendarSummary(
    val calendarId: String,
    val name: String,
    val shared: Boolean,
    val kind: String,
)
