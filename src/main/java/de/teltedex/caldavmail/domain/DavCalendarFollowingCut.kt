/*
 * Holds a source start and recurrence id, used as the cut in DavCalendarFollowingOriginals.
 */
package de.teltedex.caldavmail.domain

data class DavCalendarFollowingCut(
    val sourceStart: Long,
    val recurrenceId: String
)
