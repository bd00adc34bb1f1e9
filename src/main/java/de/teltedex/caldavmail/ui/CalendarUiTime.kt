/*
 * Turns calendar events into per-day lists, per-week groups and row-assigned week bars, and builds
 * the dates, labels and copies shown in the calendar UI. Most functions ask calendarEventDayRange
 * for an event's inclusive day-index range relative to a CalendarWindow, then clamp that range to
 * the days on screen. calendarWeekLayout does both: it fills each day's list and places each bar
 * in the first free row, counting on each day the bars that find no room. The editor helpers
 * identify an occurrence by calendar, uid and start, and choose which instant an edited time
 * resolves to.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.calendarBaseUid
import de.teltedex.caldavmail.domain.isLocalSeriesMaster
import de.teltedex.caldavmail.domain.lastIncludedMillis
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

/**
 * Days of events kept loaded before and after the preload anchor; calendarDayPreloadAnchor checks
 * the visible day against these limits.
 */
internal const val CalendarDayPreloadBefore = 56
internal const val CalendarDayPreloadAfter = 78

/**
 * Margin kept from each preloaded edge. With anchor 0, the anchor stays while the visible day is
 * in -42..64.
 */
private const val CalendarDayPreloadReserve = 14

/**
 * Spans midnight of the first grid day to the end of the last day, so days must not be empty.
 * Returns null if either date cannot be converted.
 */
internal fun CalendarMonthGrid.eventWindow(): CalendarWindow? {
    val start = calendarInputEpochMillis(days.first().date, "00:00") ?: return null
    val end = calendarAllDayEndEpochMillis(days.last().date) ?: return null
    return CalendarWindow(
        start,
        end,
        label,
        0,
        days.size,
    )
}

/**
 * Each event goes into every bucket its day range overlaps, clamped to the window. A range
 * entirely outside the window gives an empty loop. sortedBy is stable, so all-day events come
 * first (false sorts before true) and other events keep their input order.
 */
internal fun calendarEventsByDay(
    window: CalendarWindow,
    events: List<CalendarEvent>,
): List<List<CalendarEvent>> {
    val totalDays = window.dayCount
    val buckets = Array(totalDays) { mutableListOf<CalendarEvent>() }
    events.forEach { event ->
        val range = calendarEventDayRange(event, window)
        val firstDay = range.first.coerceAtLeast(0)
        val lastDay = range.last.coerceAtMost(buckets.lastIndex)
        for (day in firstDay..lastDay) buckets[day].add(event)
    }
    return buckets.map { dayEvents -> dayEvents.sortedBy { it.allDay.not() } }
}

/**
 * Weeks are counted from the origin's day 0 with floorDiv, so day -1 falls in week -1 and days
 * 5..9 fall in weeks 0..1. Only weeks inside weekOffsets get keys, and a week with no events has
 * no key.
 */
internal fun calendarEventsByWeek(
    origin: CalendarWindow,
    events: List<CalendarEvent>,
    weekOffsets: IntRange,
): Map<Int, List<CalendarEvent>> {
    return buildMap<Int, MutableList<CalendarEvent>> {
        events.forEach { event ->
            val range = calendarEventDayRange(event, origin)
            val firstWeek = maxOf(weekOffsets.first, range.first.floorDiv(7))
            val lastWeek = minOf(weekOffsets.last, range.last.floorDiv(7))
            for (week in firstWeek..lastWeek) getOrPut(week) { mutableListOf() }.add(event)
        }
    }
}

/**
 * Including the start separates occurrences that share one uid.
 */
internal fun calendarEventEditorKey(event: CalendarEvent): String =
    "${event.calendarId}\u001F${event.uid}\u001F${event.startEpochMillis}"

/**
 * Lists the events on the day the current event starts. current is placed first, so distinctBy
 * keeps its version over a listed copy with the same key. For a local series master, occurrences
 * in the list with the same calendar, base uid and start are dropped first. The result is sorted
 * by start, then by title.
 */
internal fun calendarEditorDayEvents(
    window: CalendarWindow,
    current: CalendarEvent,
    events: List<CalendarEvent>,
): List<CalendarEvent> {
    val selectedDay = calendarEventDayRange(current, window).first
    val candidates = if (current.isLocalSeriesMaster()) {
        events.filterNot { candidate ->
            candidate.calendarId == current.calendarId &&
                (calendarBaseUid(candidate)) == current.uid &&
                candidate.startEpochMillis == current.startEpochMillis
        }
    } else {
        events
    }
    return (listOf(current) + candidates)
        .filter { event -> calendarEventOccursOnDay(event, window, selectedDay) }
        .distinctBy(::calendarEventEditorKey)
        .sortedWith(
            compareBy<CalendarEvent> { it.startEpochMillis }
                .thenBy { it.title },
        )
}

/**
 * firstDay must be below window.dayCount. The last week may have fewer than 7 days.
 */
internal fun calendarWeekLayout(
    window: CalendarWindow,
    firstDay: Int,
    events: List<CalendarEvent>,
    rowCapacity: Int,
    undatedTasks: List<CalendarEvent> = emptyList(),
): CalendarWeekLayout {
    val weekDays = minOf(7, window.dayCount - firstDay)
    val lastDay = firstDay + weekDays - 1
    val buckets = List(weekDays) { mutableListOf<CalendarEvent>() }
    val hiddenCounts = IntArray(weekDays)
    val occupied = List(rowCapacity) { BooleanArray(weekDays) }
    val undatedTaskEvents = undatedTasks.toHashSet()
    val undatedTaskOccupied = IntArray(weekDays)

    // This order, all-day, then undated tasks, then the rest, becomes the order of each day's
    // list.
    val entries = (events + undatedTasks)
        .mapNotNull { event ->
            val range = calendarEventDayRange(event, window)
            if (range.first <= lastDay && range.last >= firstDay) event to range else null
        }
        .sortedBy { (event, _) ->
            when {
                event.allDay -> 0
                event in undatedTaskEvents -> 1
                else -> 2
            }
        }
    // Rows are filled in this order: all-day, multi-day, undated tasks, single-day timed. Within
    // each group, earlier starts come first, and for equal starts the longer span comes first.
    val barOrder = entries.sortedWith(
        compareBy<Pair<CalendarEvent, IntRange>>(
            { (event, range) ->
                when {
                    event.allDay -> 0
                    range.first != range.last -> 1
                    event in undatedTaskEvents -> 2
                    else -> 3
                }
            },
        )
            .thenBy { (_, range) -> range.first == range.last }
            .thenBy { (_, range) -> range.first }
            .thenByDescending { (_, range) -> range.last },
    )

    entries.forEach { (event, range) ->
        val startBucket = (range.first - firstDay).coerceAtLeast(0)
        val endBucket = (range.last - firstDay).coerceAtMost(weekDays - 1)
        for (day in startBucket..endBucket) buckets[day].add(event)
    }

    val bars = barOrder.mapNotNull { (event, range) ->
        val startBucket = (range.first - firstDay).coerceAtLeast(0)
        val endBucket = (range.last - firstDay).coerceAtMost(weekDays - 1)
        val isUndatedTask = event in undatedTaskEvents
        // Undated tasks go below the last lane already used on their days; single-day timed
        // events go below the undated tasks placed on their days.
        val startRow = when {
            // indexOfLast gives -1 when no row is used on those days, so the task starts at row 0.
            isUndatedTask -> occupied.indexOfLast { used -> (startBucket..endBucket).any { used[it] } } + 1
            event.allDay || range.first != range.last -> 0
            else -> (startBucket..endBucket).maxOf(undatedTaskOccupied::get)
        }
        // Takes the first row at or below startRow that is free on every covered day. Row numbers
        // always stay below rowCapacity.
        val row = (startRow until rowCapacity)
            .firstOrNull { row -> (startBucket..endBucket).all { !occupied[row][it] } }
        // A bar with no free row is not drawn. Instead it adds one to the hidden count of each day
        // it covers.
        if (row == null) {
            for (day in startBucket..endBucket) hiddenCounts[day]++
            null
        } else {
            for (day in startBucket..endBucket) occupied[row][day] = true
            if (isUndatedTask) {
                // Stores row + 1 so that later single-day timed events on these days start below
                // this task.
                for (day in startBucket..endBucket) undatedTaskOccupied[day] = row + 1
            }
            CalendarWeekBar(
                event,
                startBucket..endBucket,
                row,
                range.first < range.last,
            )
        }
    }
    return CalendarWeekLayout(bars, buckets, hiddenCounts.toList())
}

/**
 * All-day dates are read in the event's own zone. Timed events do not pass that zone.
 */
internal fun CalendarEvent.displayStartDate(): String =
    calendarInputDate(startEpochMillis, if (allDay) calendarTimeZoneId(timeZoneId) else "")

/**
 * All-day events use lastIncludedMillis so that the shown end is the last day the event includes.
 */
internal fun CalendarEvent.displayEndDate(): String =
    if (allDay) calendarInputDate(lastIncludedMillis(), calendarTimeZoneId(timeZoneId)) else calendarInputDate(endEpochMillis)

/**
 * The label is clipped to the given day. The start is shown no earlier than that day's midnight,
 * and an end at or past the next midnight shows as 24:00. An event from 22:00 the day before to
 * 01:30 shows "00:00 – 01:30". An event whose end is not after its start shows only its start.
 */
internal fun calendarDayEventTimeLabel(
    event: CalendarEvent,
    window: CalendarWindow,
    day: Int,
    i18n: MorgaI18n,
): String {
    if (event.allDay) return i18n.text("calendar.all_day")
    val dayStart = calendarCellStart(window, day, 0)
    val nextDayStart = calendarCellStart(window, day + 1, 0)
    val startMillis = maxOf(event.startEpochMillis, dayStart)
    val start = calendarInputTime(startMillis)
    if (event.endEpochMillis <= event.startEpochMillis) return start
    val end = if (event.endEpochMillis >= nextDayStart) "24:00" else calendarInputTime(event.endEpochMillis)
    return "$start – $end"
}

/**
 * Zero is checked before the modulo tests, since 0 % 1440 is also 0. Days are checked before
 * hours: 1440 gives 1 day, 120 gives 2 hours, 90 gives 90 minutes.
 */
internal fun calendarReminderLabel(minutes: Int?, i18n: MorgaI18n): String = when {
    minutes == null -> i18n.text("calendar.reminder_none")
    minutes == 0 -> i18n.text("calendar.reminder_at_start")
    minutes % 1_440 == 0 -> i18n.text("calendar.reminder_days", mapOf("count" to minutes / 1_440))
    minutes % 60 == 0 -> i18n.text("calendar.reminder_hours", mapOf("count" to minutes / 60))
    else -> i18n.text("calendar.reminder_minutes", mapOf("count" to minutes))
}

/**
 * Moves a copy by the whole days between its shown start date and the target date. requireNotNull
 * throws if either date cannot be converted.
 */
internal fun CalendarEvent.copyToCalendarDate(
    date: String,
    newUid: String,
    startTime: String? = null,
): CalendarEvent {
    val startDate = requireNotNull(calendarDatePickerMillis(displayStartDate()))
    val targetDate = requireNotNull(calendarDatePickerMillis(date))
    val dayDelta = (targetDate - startDate) / 86_400_000L
    val timeZone = if (allDay) calendarTimeZoneId(timeZoneId) else currentPlanningTimeZoneId()
    // The original time of day is kept through a day shift unless a different startTime is given.
    val start = if (allDay || startTime == null || startTime == calendarInputTime(startEpochMillis)) {
        shiftCalendarDays(startEpochMillis, dayDelta, timeZone)
    } else {
        requireNotNull(calendarInputEpochMillis(date, startTime))
    }
    val duration = (endEpochMillis - startEpochMillis).coerceAtLeast(0L)
    // A timed event keeps its duration, clamped to at least zero. An all-day event has its end
    // shifted by the same number of days. If the end is not after the start, start + duration is
    // used.
    val end = if (allDay) shiftCalendarDays(endEpochMillis, dayDelta, timeZone) else start + duration
    return CalendarEvent(
        newUid,
        calendarId,
        title,
        description,
        location,
        start,
        if (end > start) end else start + duration,
        timeZoneId,
        "",
        emptyList(),
        0,
        reminderMinutes = reminderMinutes,
        attachments = attachments,
        allDay = allDay,
    )
}

internal suspend fun publishCalendarPickerMonth(
    loadCached: suspend () -> List<CalendarEvent>,
    show: (List<CalendarEvent>) -> Unit,
) {
    val cached = loadCached()
    // Throws CancellationException if the caller was cancelled during loading, so results from a
    // cancelled load are never shown.
    coroutineContext.ensureActive()
    show(cached)
}

internal fun calendarDayWindow(amount: Int, dayOffset: Int): CalendarWindow =
    calendarDayWindowAt(currentEpochMilliseconds(), amount, dayOffset)

/**
 * Keeps the anchor while the visible day is inside the reserve margin, and otherwise re-anchors on
 * the visible day. With anchor 100 the allowed range is 58..164, so visible day 170 gives 170.
 */
internal fun calendarDayPreloadAnchor(anchor: Int, visibleDay: Int): Int {
    val safeBefore = anchor - CalendarDayPreloadBefore + CalendarDayPreloadReserve
    val safeAfter = anchor + CalendarDayPreloadAfter - CalendarDayPreloadReserve
    return if (visibleDay in safeBefore..safeAfter) anchor else visibleDay
}

internal fun calendarEditorTime(
    originalEpoch: Long?,
    date: String,
    time: String,
    initialDate: String,
    initialTime: String,
    sameAllDay: Boolean,
    choices: List<CalendarLocalTimeChoice>?,
    selectedEpoch: Long?,
): Long? = when {
    // If date, time and the all-day flag are unchanged, the original instant is returned exactly.
    originalEpoch != null &&
        sameAllDay &&
        date == initialDate &&
        time == initialTime -> originalEpoch
    // A single choice is used directly. With several choices, only the one equal to selectedEpoch
    // is returned. If none matches, or choices is null, the result is null.
    choices != null -> choices.singleOrNull()?.epochMillis
        ?: choices.firstOrNull { it.epochMillis == selectedEpoch }?.epochMillis
    else -> null
}
