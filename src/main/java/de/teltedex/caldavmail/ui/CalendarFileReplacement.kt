package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarEventStore
import de.teltedex.caldavmail.domain.CalendarFileSource
import de.teltedex.caldavmail.domain.CalendarImportResult
import de.teltedex.caldavmail.domain.StoredCalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.replaceCalendarFile

/**
 * Empty expected and version mean no prior stored state was given for the replacement.
 */
data class CalendarFileReplacement(
    val target: CalendarFileSource,
    val text: String,
    val incoming: List<CalendarEvent>,
    val oldEvents: List<CalendarEvent>,
    val expected: List<StoredCalendarEvent> = emptyList(),
    val version: String = "",
)

/**
 * Whether a file's events are another version of the stored ones: an event (or occurrence) the
 * calendar lacks, or one whose SEQUENCE is higher or, at the same SEQUENCE, whose time, title or
 * place differ. An older file (lower SEQUENCE) stays a duplicate.
 */
internal fun calendarFileChanged(incoming: List<CalendarEvent>, oldEvents: List<CalendarEvent>): Boolean =
    incoming.any { event ->
        val old = oldEvents.firstOrNull { calendarBaseUid(it) == calendarBaseUid(event) && it.recurrenceId.orEmpty() == event.recurrenceId.orEmpty() }
        old == null || event.sequence > old.sequence || event.sequence == old.sequence &&
            listOf(event.startEpochMillis, event.endEpochMillis, event.allDay, event.title, event.location) !=
            listOf(old.startEpochMillis, old.endEpochMillis, old.allDay, old.title, old.location)
    }

/**
 * Replaces the stored event with the file's version: in a CalDAV calendar ([calDav]) the resource
 * that still has the ETag seen at the import, in a local MOrga calendar the event family that is
 * still as it was ([CalendarFileReplacement.expected]), synced to the cloud as [cloudTarget] says.
 */
internal suspend fun replaceImportedCalendarFile(
    replacement: CalendarFileReplacement,
    calDav: Pair<AccountDraft, CalendarCollection>?,
    store: CalendarEventStore,
    cloudTarget: suspend () -> CalendarImportCloudTarget,
): CalendarImportResult {
    val uid = calendarBaseUid(replacement.incoming.first())
    if (calDav == null) {
        val cloud = cloudTarget()
        return store.replaceMailCalendarFile(replacement.text, uid, replacement.expected, replacement.target.id, cloud.enabled, cloud.userId)
    }
    val (account, calendar) = calDav
    val result = replaceCalendarFile(calendar, account, replacement.text, uid, replacement.version)
    return CalendarImportResult(result.events.size, 0, 0)
}
