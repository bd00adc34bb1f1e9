/*
 * Records a source's name, its separate flag and its origin string.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarSourceMetadata(
    val name: String,
    val separate: Boolean,
    val sourceOrigin: String,
) {
    /**
     * Prints all three fields without redaction.
     */
    override fun toString(): String =
        "TeamCalendarSourceMetadata(name=$name, separate=$separate, sourceOrigin=$sourceOrigin)"
}
