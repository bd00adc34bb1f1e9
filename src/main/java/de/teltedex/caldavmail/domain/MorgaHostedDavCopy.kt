package de.teltedex.caldavmail.domain

// Name of the hosted calendar a file source can be copied into, or null when the source
// cannot be imported or still has unresolved conflicts.
fun calendarCopyTarget(snapshot: CalendarEventStoreSnapshot, sourceId: String): String? {
    val calendarId = morgaCalendarRecordId(sourceId) ?: return null
    // singleOrNull also yields null when two calendars share this id, so duplicates block the
    // copy.
    val calendar = snapshot.calendars.singleOrNull { it.id == calendarId } ?: return null
    val source = calendarFileSources(snapshot).any { it.id == sourceId && it.canImport }
    // Conflicts are matched by calendar id, not source id.
    val noSourceConflict = snapshot.originalSourceConflicts.none { calendarId in it.sourceIds }
    val noOriginal = snapshot.records.none {
        // Only records holding both an original and a conflict block the copy.
        it.sourceId == sourceId && it.original != null && it.conflict != null
    }
    return calendar.name?.takeIf { source && noSourceConflict && noOriginal }
}
