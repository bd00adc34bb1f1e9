/*
 * Holds a target's id, revision and digest; it counts as published once the digest is non-empty or
 * the revision exceeds one.
 */
package de.teltedex.caldavmail.domain

data class CalendarPublicationTarget(
    val id: String,
    val revision: Long,
    val digest: String = "",
) {
    fun isPublished(): Boolean = digest.isNotEmpty() || revision > 1
}
