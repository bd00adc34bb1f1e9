/*
 * Keeps in-memory snooze and dismiss records for calendar reminders, keyed by entry key, and
 * decides which upcoming reminders are due. Callers record snoozes and dismissals, use scanFrom to
 * choose how far back to fetch entries, then pass those entries to select, which prunes stale
 * records.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarReminderEntry
import de.teltedex.caldavmail.domain.calendarSnoozeMinutes
import kotlin.math.min

internal class DesktopCalendarReminderSchedule(
    private val startedAt: Long,
) {
    private val postponed = mutableMapOf<String, Postponed>()
    private val dismissed = mutableMapOf<String, Long>()

    /**
     * Looks back one hour, or further if a snoozed reminder's original due time is older; with now
     * at 10:00 and a snooze of an 8:30 reminder, scanning starts at 8:30.
     */
    fun scanFrom(now: Long): Long = min(
        now - ONE_HOUR_MS,
        postponed.values.minOfOrNull { it.dueAt } ?: now,
    )

    fun snooze(entry: CalendarReminderEntry, minutes: Int, now: Long) {
        // Any other length throws IllegalArgumentException.
        require(minutes in calendarSnoozeMinutes)
        postponed[entry.key] = Postponed(
            dueAt = entry.dueAt,
            until = now + minutes * 60_000L,
        )
        dismissed.remove(entry.key)
    }

    fun dismiss(entry: CalendarReminderEntry) {
        postponed.remove(entry.key)
        dismissed[entry.key] = entry.dueAt
    }

    fun select(
        upcoming: List<CalendarReminderEntry>,
        now: Long,
        complete: Boolean,
    ): Selection {
        // Snooze state is only dropped for reminders missing from a complete
        // upcoming list.
        if (complete) {
            postponed.keys.retainAll(upcoming.mapTo(HashSet()) { it.key })
        }

        // Dismissals of reminders due more than an hour ago are forgotten.
        val recentThreshold = now - ONE_HOUR_MS
        dismissed.values.removeAll { it < recentThreshold }
        // Reminders due before startedAt never show, and ones over an hour old show only while
        // snoozed.
        val available = upcoming
            .filter { entry ->
                entry.key !in dismissed &&
                    entry.dueAt >= startedAt &&
                    (entry.dueAt >= recentThreshold || entry.key in postponed)
            }
            .sortedBy { postponed[it.key]?.until ?: it.dueAt }
        // takeWhile relies on the sort, so due is the prefix whose effective time has passed.
        val due = available.takeWhile { entry ->
            (postponed[entry.key]?.until ?: entry.dueAt) <= now
        }
        // nextAt is the first not-yet-due time, or null when nothing remains.
        val next = available.getOrNull(due.size)
            ?.let { postponed[it.key]?.until ?: it.dueAt }
        return Selection(due, next)
    }

    private data class Postponed(val dueAt: Long, val until: Long)

    data class Selection(
        val due: List<CalendarReminderEntry>,
        val nextAt: Long?,
    )

    private companion object {
        const val ONE_HOUR_MS = 3_600_000L
    }
}
