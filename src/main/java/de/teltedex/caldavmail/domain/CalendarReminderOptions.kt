/*
 * Builds the menu of reminder offsets and turns stored calendar events into reminder entries with
 * due times. Each event passes through reminderEntry, which drops missing, negative, cancelled or
 * declined reminders and computes dueAt. calendarReminderEntries selects events by start time.
 * remindersDueInRange also expands local recurring series for each source before it selects
 * entries by due time.
 */
package de.teltedex.caldavmail.domain

/**
 * null comes first as the no-reminder choice, and the remaining offsets are sorted ascending, so 7
 * days appears as 10080 minutes.
 */
val calendarReminderMinutes: List<Int?> = buildList {
    add(null)
    add(0)
    addAll((calendarSnoozeMinutes + listOf(7, 10, 12, 14).map { days -> days * 1_440 }).sorted())
}

/**
 * The largest offset in milliseconds plus one extra day.
 */
val calendarReminderLookaheadMillis: Long =
    calendarReminderMinutes.filterNotNull().max() * 60_000L + 24L * 60L * 60_000L

/**
 * A custom value that is not in the menu is merged into the sorted offsets, and null stays first.
 */
fun calendarReminderChoices(current: Int?): List<Int?> =
    if (current == null || current in calendarReminderMinutes) {
        calendarReminderMinutes
    } else {
        listOf(null) + (calendarReminderMinutes.filterNotNull() + current).sorted()
    }

fun calendarReminderEntries(
    events: List<CalendarEvent>,
    from: Long,
    through: Long
): Sequence<CalendarReminderEntry> = events.asSequence()
    .filter { event -> event.startEpochMillis in from..through }
    .mapNotNull(::reminderEntry)
    .distinctBy(CalendarReminderEntry::key)

/**
 * Example: a start of 3_600_000 with 10 minutes gives a dueAt of 3_000_000. The key fields are
 * joined with the ASCII unit separator character.
 */
private fun reminderEntry(event: CalendarEvent): CalendarReminderEntry? {
    val minutes = event.reminderMinutes?.takeIf { it >= 0 } ?: return null
    if (event.cancellation != null || event.participationStatus == InvitationAnswer.DECLINED) {
        return null
    }
    val key = listOf(
        event.calendarId,
        event.uid,
        event.recurrenceId ?: "",
        event.startEpochMillis,
        minutes
    ).joinToString("\u001F")
    return CalendarReminderEntry(
        key = key,
        event = event,
        dueAt = event.startEpochMillis - minutes * 60_000L
    )
}

/**
 * Unlike calendarReminderEntries, this keeps entries whose due time, not start time, lies in
 * from..through.
 */
fun CalendarEventStoreSnapshot.remindersDueInRange(
    from: Long,
    through: Long,
    includeSource: (String) -> Boolean = { true }
): Sequence<CalendarReminderEntry> = records.asSequence()
    .filter { record -> !record.deleted && includeSource(record.sourceId) }
    .groupBy(StoredCalendarEvent::sourceId)
    .values
    .asSequence()
    .flatMap { records ->
        val events = records.map(StoredCalendarEvent::event).withCalendarFileCancellations()
        // Collects the recurrence ids of local exception events, keyed by their calendarBaseUid,
        // so that series expansion can use them.
        val groups = events.asSequence()
            .filter { event -> event.origin == CalendarEventOrigin.MORGA_LOCAL && !event.recurrenceId.isNullOrBlank() }
            .groupBy(::calendarBaseUid) { event -> checkNotNull(event.recurrenceId) }
        events.asSequence().flatMap { event ->
            val minutes = event.reminderMinutes?.takeIf { it >= 0 } ?: return@flatMap emptySequence()
            if (event.cancellation != null) {
                return@flatMap emptySequence()
            }
            if (!event.isLocalSeriesMaster()) {
                return@flatMap sequenceOf(event)
            }
            // A reminder for an occurrence starting at t is due at t minus padding. Expanding
            // occurrences in a window shifted forward by padding therefore yields the candidates
            // whose dueAt can land in from..through, and the later filter trims the rest.
            val padding = minutes * 60_000L
            expandLocalSeries(
                event,
                groups[event.uid] ?: emptyList(),
                from + padding,
                through + padding + 1L
            ).asSequence()
        }
    }
    .mapNotNull(::reminderEntry)
    .filter { entry -> entry.dueAt in from..through }
    .distinctBy(CalendarReminderEntry::key)
