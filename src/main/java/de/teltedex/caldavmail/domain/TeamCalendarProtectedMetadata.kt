/*
 * Pairs a revision and key epoch with optional busy and details strings.
 */
package de.teltedex.caldavmail.domain

data class TeamCalendarProtectedMetadata(
    val revision: Long,
    val keyEpoch: Long,
    val busy: String?,
    val details: String?,
) {
    /**
     * Redacts all four fields when printed.
     */
    override fun toString(): String = "TeamCalendarProtectedMetadata([redacted])"
}
