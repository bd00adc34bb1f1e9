/*
 * Holds one assignment candidate with its resource URL, target UID, title, start and end in epoch
 * milliseconds, and confirmation text; the organizer defaults to empty, the sequence to -1 and the
 * series link to null.
 */
package de.teltedex.caldavmail.domain

data class InvitationOccurrenceAssignment(
    val resourceUrl: String,
    val targetUid: String,
    val title: String,
    val startEpochMillis: Long,
    val endEpochMillis: Long,
    val confirmation: String,
    val targetOrganizer: String = "",
    val targetSequence: Int = -1,
    val rememberedSeries: CalendarSeriesLink? = null,
)
