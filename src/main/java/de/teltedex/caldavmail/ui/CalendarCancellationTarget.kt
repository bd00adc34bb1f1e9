/*
 * Decides which calendar events and which other pending cancellations a cancellation covers.
 * `from` builds a target from an event, `includes` tests an event against it, and `overlaps` tests
 * another target. Both tests need the same calendar id and the same uid or resource id. They then
 * need either a whole series on some side or an equal occurrence id.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid

data class CalendarCancellationTarget(
    val calendarId: String,
    val uid: String,
    val resourceId: String,
    val recurrenceId: String?,
    val entireSeries: Boolean,
    val teamRevision: Long?
) {

    /**
     * A blank event recurrence id counts as null, so a target with a null recurrenceId matches
     * both events with no recurrence id and events with a blank one.
     */
    fun includes(event: CalendarEvent): Boolean =
        calendarId == event.calendarId &&
            isSameItem(calendarBaseUid(event), event.resourceId) &&
            (entireSeries || event.recurrenceId?.takeIf { it.isNotBlank() } == recurrenceId)

    /**
     * Never matches targets from different calendars, even when uids agree; a whole-series target
     * overlaps every occurrence of its item.
     */
    fun overlaps(other: CalendarCancellationTarget): Boolean =
        calendarId == other.calendarId &&
            isSameItem(other.uid, other.resourceId) &&
            (
                entireSeries ||
                    other.entireSeries ||
                    recurrenceId == other.recurrenceId
            )

    /**
     * Blank fields never match, so two items with empty uids are the same only if their non-blank
     * resource ids agree.
     */
    private fun isSameItem(otherUid: String, otherResourceId: String): Boolean =
        (uid.isNotBlank() && uid == otherUid) ||
            (resourceId.isNotBlank() && resourceId == otherResourceId)

    companion object {
        // entireSeries holds only for a master event with a rule or recurrence properties. For a
        // team calendar, etag "42" gives teamRevision 42; "abc" gives null.
        fun from(event: CalendarEvent): CalendarCancellationTarget =
            CalendarCancellationTarget(
                calendarId = event.calendarId,
                uid = calendarBaseUid(event),
                resourceId = event.resourceId,
                recurrenceId = event.recurrenceId?.takeIf { it.isNotBlank() },
                entireSeries = event.recurrenceId.isNullOrBlank() &&
                    (!event.recurrenceRule.isNullOrBlank() || event.recurrenceProperties.isNotBlank()),
                teamRevision = event.etag.toLongOrNull()
                    ?.takeIf { event.calendarId.startsWith("team-calendar:") }
            )
    }
}
