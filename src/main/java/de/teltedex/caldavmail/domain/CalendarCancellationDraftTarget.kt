/*
 * Snapshots an event's revision identity so a cancellation draft can later check that it still
 * targets that event.
 */
package de.teltedex.caldavmail.domain

/** Revision/occurrence identity of the event a cancellation draft targets. */
data class CalendarCancellationDraftTarget(
    val calendarId: String,
    val uid: String,
    val recurrenceId: String,
    val resourceId: String,
    val revision: String,
    val sequence: Int,
    val startMillis: Long,
    val endMillis: Long
) {
    constructor(event: CalendarEvent) : this(
        event.calendarId, event.uid, event.recurrenceId.orEmpty(), event.resourceId, event.etag,
        event.sequence, event.startEpochMillis, event.endEpochMillis
    )
    /**
     * Fails once the event is cancelled or any field, the etag included, differs; null and empty
     * recurrence ids compare equal.
     */
    fun matchesCurrent(event: CalendarEvent): Boolean = event.cancellation == null &&
        this == CalendarCancellationDraftTarget(event)
}
