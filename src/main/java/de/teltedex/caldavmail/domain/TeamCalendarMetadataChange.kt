/*
 * Holds a revision with busy and details strings, and toString hides all three values.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarMetadataChange(
    val revision: Long,
    val busy: String,
    val details: String
) {
    override fun toString(): String = "TeamCalendarMetadataChange([redacted])"
}
