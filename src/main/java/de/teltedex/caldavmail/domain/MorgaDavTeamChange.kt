/*
 * Immutable change record for one id; formatVersion defaults to 2, and toString masks every field
 * so busy and details stay out of string output.
 */
package de.teltedex.caldavmail.domain

data class MorgaDavTeamChange(
    val id: String,
    val revision: Long,
    val deleted: Boolean,
    val busy: String?,
    val details: String?,
    val formatVersion: Int = 2,
) {
    override fun toString(): String = "MorgaDavTeamChange([redacted])"
}
