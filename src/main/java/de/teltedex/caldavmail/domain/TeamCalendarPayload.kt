/*
 * Carries one team calendar entry: its id, revision, plaintext body, format version and optional
 * original link and event.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarPayload(
    val id: String,
    val revision: Long,
    val plaintext: String,
    val formatVersion: Int = 1,
    val original: CalendarOriginalLink? = null,
    val originalEvent: CalendarEvent? = null,
) {
    /**
     * Hides every field, plaintext included, when printed.
     */
    override fun toString(): String = "TeamCalendarPayload([redacted])"
}
