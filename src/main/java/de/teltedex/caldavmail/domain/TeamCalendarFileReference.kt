/*
 * Holds a team file's id and key; toString reveals neither value.
 */
package de.teltedex.caldavmail.domain

@ConsistentCopyVisibility
data class TeamCalendarFileReference internal constructor(
    internal val id: String,
    internal val key: String,
) {
    override fun toString(): String = "TeamCalendarFileReference"
}
