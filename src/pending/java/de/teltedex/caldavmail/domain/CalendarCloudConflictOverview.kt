package de.teltedex.caldavmail.domain

data class CalendarCloudConflictOverview(
    val sources: List<CalendarOriginalSourceConflict>,
    val events: List<StoredCalendarEvent>,
) {
    /**
     * Source conflicts and event conflicts are counted together.
     */
    val count: Int get() = sources.size + events.size
}
