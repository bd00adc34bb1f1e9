/*
 * Combines source conflicts with conflicted records into one summary. Records already covered by a
 * source conflict are left out, so count does not include them twice.
 */
package de.teltedex.caldavmail.domain

data class CalendarCloudConflictOverview(
    val sources: List<CalendarOriginalSourceConflict>,
    val events: List<StoredCalendarEvent>,
) {
    val count: Int get() = sources.size + events.size
}

internal fun CalendarEventStoreSnapshot.calendarCloudConflictOverview(): CalendarCloudConflictOverview {
    // Collects every record id that a source conflict already covers.
    val groupedIds = originalSourceConflicts.flatMap { it.view().affectedLocalRecordIds(records) }.toSet()
    return CalendarCloudConflictOverview(
        sources = originalSourceConflicts,
        events = records.filter { it.conflict != null && it.recordId !in groupedIds },
    )
}

