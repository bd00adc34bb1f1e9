/*
 * Converts between epoch milliseconds, local dates and display strings for a calendar view. Zones
 * come from planningZone(), unless an all-day event or an input string names its own zone. The
 * window builders return a CalendarWindow whose fromEpochMillis is day index 0. The event, label
 * and cell helpers turn that instant back into a local date in planningZone() and count whole days
 * from it, so they only line up while that zone matches the one the window was built in. The input
 * helpers parse and format dd.MM.yyyy and HH:mm text and return null when parsing fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.ui.text.font.FontFamily
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.protocol.CalendarDates
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * pageOffset moves the window by whole pages: one month for MONTH, one year for YEAR, and the
 * clamped amount of days or weeks for DAYS and WEEKS. Today is read from the clock on every call.
 */
internal fun calendarWindow(kind: CalendarRangeKind, amount: Int, pageOffset: Int = 0): CalendarWindow {
    val zone = planningZone()
    val today = LocalDate.now(zone)
    val monthCursor = today.withDayOfMonth(1).plusMonths(pageOffset.toLong())
    val yearCursor = today.withDayOfYear(1).plusYears(pageOffset.toLong())
    val start = when (kind) {
        // With seven or more days the window snaps to Monday; with fewer it starts today. For
        // amount 3 and pageOffset 2 it starts six days after today.
        CalendarRangeKind.DAYS -> (if (amount >= 7) today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) else today).plusDays(pageOffset.toLong() * amount.coerceIn(1, 14))
        // If the month's first day is a Wednesday, the window starts two days earlier, on the
        // Monday before it.
        CalendarRangeKind.MONTH -> monthCursor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        CalendarRangeKind.WEEKS -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).plusWeeks(pageOffset.toLong() * amount.coerceIn(1, 8))
        CalendarRangeKind.YEAR -> yearCursor.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }
    // Month and year views extend to whole Monday–Sunday weeks
    val end = when (kind) {
        CalendarRangeKind.DAYS -> start.plusDays(amount.coerceIn(1, 14).toLong())
        // The end is exclusive: it is the day after the Sunday on or after the first of the
        // following month.
        CalendarRangeKind.MONTH -> monthCursor.plusMonths(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).plusDays(1)
        CalendarRangeKind.WEEKS -> start.plusWeeks(amount.coerceIn(1, 8).toLong())
        CalendarRangeKind.YEAR -> yearCursor.plusYears(1).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).plusDays(1)
    }
    val label = when (kind) {
        CalendarRangeKind.MONTH -> monthCursor.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()))
        CalendarRangeKind.YEAR -> yearCursor.year.toString()
        else -> "${start.format(DateTimeFormatter.ofPattern("dd.MM."))} – ${end.minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}"
    }
    // The day count comes from local dates, so a DST change inside the window does not alter it.
    // The week number is the ISO week of the start date.
    return CalendarWindow(start.atStartOfDay(zone).toInstant().toEpochMilli(), end.atStartOfDay(zone).toInstant().toEpochMilli(), label, start.get(WeekFields.ISO.weekOfWeekBasedYear()), ChronoUnit.DAYS.between(start, end).toInt())
}

/**
 * Works like the DAYS branch of calendarWindow, but it anchors on the given instant rather than
 * today. dayOffset counts single days rather than pages, and amount is only floored at 1, not
 * capped at 14.
 */
internal fun calendarDayWindowAt(epochMillis: Long, amount: Int, dayOffset: Int): CalendarWindow {
    val zone = planningZone()
    val today = Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate()
    val count = amount.coerceAtLeast(1)
    val anchor = if (count >= 7) today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) else today
    val start = anchor.plusDays(dayOffset.toLong())
    val end = start.plusDays(count.toLong())
    return CalendarWindow(
        start.atStartOfDay(zone).toInstant().toEpochMilli(),
        end.atStartOfDay(zone).toInstant().toEpochMilli(),
        "${start.format(DateTimeFormatter.ofPattern("dd.MM."))} – ${end.minusDays(1).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))}",
        start.get(WeekFields.ISO.weekOfWeekBasedYear()),
        count,
    )
}

internal fun calendarEventPresentation(event: CalendarEvent, window: CalendarWindow): CalendarEventPresentation {
    val display = planningZone()
    // All-day events are read in their own zone so their date does not drift. Timed events use the
    // display zone.
    val zone = if (event.allDay) CalendarDates.zoneOrLocal(event.timeZoneId) else display
    val start = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone)
    val end = Instant.ofEpochMilli(event.endEpochMillis).atZone(zone)
    val first = Instant.ofEpochMilli(window.fromEpochMillis).atZone(display).toLocalDate()
    // Counts days from the window's first local date. The result can be negative or beyond the
    // window for events outside it.
    val dayIndex = ChronoUnit.DAYS.between(first, start.toLocalDate()).toInt()
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault())
    val fullFormatter = DateTimeFormatter.ofPattern("EEE, dd.MM. HH:mm", Locale.getDefault())
    // All-day events sort into hour 0 regardless of their start time.
    val hour = if (event.allDay) 0 else start.hour
    // The long text shows the end as a time only, so the end date of a multi-day event is not
    // shown.
    return CalendarEventPresentation(dayIndex, hour, start.format(timeFormatter), "${start.format(fullFormatter)} – ${end.format(timeFormatter)}")
}

internal fun calendarEventUsesAllDayLane(event: CalendarEvent): Boolean {
    if (event.allDay) return true
    val zone = planningZone()
    val start = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone).toLocalDate()
    // The end instant is exclusive, so the last covered millisecond decides the end day
    val endInclusive = (event.endEpochMillis - 1).coerceAtLeast(event.startEpochMillis)
    val end = Instant.ofEpochMilli(endInclusive).atZone(zone).toLocalDate()
    return end.isAfter(start)
}

/**
 * Returns inclusive day indexes relative to the window start. Both ends use the same zone, so
 * startDay never exceeds endDay. The indexes may lie outside the window, so callers must intersect
 * them with the visible days.
 */
internal fun calendarEventDayRange(event: CalendarEvent, window: CalendarWindow): IntRange {
    val display = planningZone()
    val zone = if (event.allDay) CalendarDates.zoneOrLocal(event.timeZoneId) else display
    val startDate = Instant.ofEpochMilli(event.startEpochMillis).atZone(zone).toLocalDate()
    val endInclusive = (event.endEpochMillis - 1).coerceAtLeast(event.startEpochMillis)
    val endDate = Instant.ofEpochMilli(endInclusive).atZone(zone).toLocalDate()
    val windowStart = Instant.ofEpochMilli(window.fromEpochMillis).atZone(display).toLocalDate()
    val startDay = ChronoUnit.DAYS.between(windowStart, startDate).toInt()
    val endDay = ChronoUnit.DAYS.between(windowStart, endDate).toInt()
    return startDay..endDay
}

/**
 * dayIndex defaults to 0, the window's first day.
 */
internal fun calendarEventOccursOnDay(event: CalendarEvent, window: CalendarWindow, dayIndex: Int = 0): Boolean {
    val range = calendarEventDayRange(event, window)
    return dayIndex in range
}

/**
 * languageCode is parsed as a BCP 47 tag; when it is null the default locale is used. The EEE d
 * pattern gives a short weekday name followed by the day of the month.
 */
internal fun calendarDayLabel(window: CalendarWindow, dayIndex: Int, languageCode: String? = null): String =
    Instant.ofEpochMilli(window.fromEpochMillis)
        .atZone(planningZone())
        .toLocalDate()
        .plusDays(dayIndex.toLong())
        .format(DateTimeFormatter.ofPattern("EEE d", languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()))

internal fun calendarDayNumber(window: CalendarWindow, dayIndex: Int): String =
    Instant.ofEpochMilli(window.fromEpochMillis)
        .atZone(planningZone())
        .toLocalDate()
        .plusDays(dayIndex.toLong())
        .dayOfMonth
        .toString()

internal fun calendarMonthLabel(window: CalendarWindow, dayIndex: Int = 0, languageCode: String? = null): String =
    Instant.ofEpochMilli(window.fromEpochMillis)
        .atZone(planningZone())
        .toLocalDate()
        .plusDays(dayIndex.toLong())
        .format(DateTimeFormatter.ofPattern("MMMM yyyy", languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()))

/**
 * TODAY is checked first, so a Saturday or Sunday that is today reports TODAY.
 */
internal fun calendarDayKind(window: CalendarWindow, dayIndex: Int): CalendarDayKind {
    val zone = planningZone()
    val date = Instant.ofEpochMilli(window.fromEpochMillis).atZone(zone).toLocalDate().plusDays(dayIndex.toLong())
    val today = LocalDate.now(zone)
    return when {
        date == today -> CalendarDayKind.TODAY
        date.dayOfWeek == DayOfWeek.SATURDAY -> CalendarDayKind.SATURDAY
        date.dayOfWeek == DayOfWeek.SUNDAY -> CalendarDayKind.SUNDAY
        else -> CalendarDayKind.NORMAL
    }
}

/**
 * The hour is clamped to 0..23. If that local time falls in a DST gap, java.time moves it later by
 * the length of the gap.
 */
internal fun calendarCellStart(window: CalendarWindow, dayIndex: Int, hour: Int): Long {
    val zone = planningZone()
    return Instant
        .ofEpochMilli(window.fromEpochMillis)
        .atZone(zone)
        .toLocalDate()
        .plusDays(dayIndex.toLong())
        .atTime(hour.coerceIn(0, 23), 0)
        .atZone(zone)
        .toInstant()
        .toEpochMilli()
}

/**
 * Returns 09:00 today in the planning zone.
 */
internal fun calendarDefaultEventStart(): Long {
    val zone = planningZone()
    val today = LocalDate.now(zone)
    return today.atTime(9, 0).atZone(zone).toInstant().toEpochMilli()
}

internal fun calendarTimeZoneId(timeZoneId: String): String =
    CalendarDates.zoneOrLocal(timeZoneId).id

/**
 * plusDays on a ZonedDateTime keeps the local wall time, so across a DST change the result differs
 * from days times 24 hours.
 */
internal fun shiftCalendarDays(epochMillis: Long, days: Long, timeZoneId: String): Long =
    Instant.ofEpochMilli(epochMillis)
        .atZone(CalendarDates.zoneOrLocal(timeZoneId))
        .plusDays(days)
        .toInstant()
        .toEpochMilli()

internal fun calendarInputDate(epochMillis: Long, timeZoneId: String = ""): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(planningZone(timeZoneId))
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))

internal fun calendarInputTime(epochMillis: Long, timeZoneId: String = ""): String =
    Instant.ofEpochMilli(epochMillis)
        .atZone(planningZone(timeZoneId))
        .format(DateTimeFormatter.ofPattern("HH:mm"))

// Ambiguous or nonexistent local times yield null
internal fun calendarInputEpochMillis(date: String, time: String, timeZoneId: String = ""): Long? {
    // Returns null when the text does not parse or when the zone yields anything other than
    // exactly one instant for it.
    return calendarLocalTimeChoices(date, time, timeZoneId)?.singleOrNull()?.epochMillis
}

/**
 * Takes midnight UTC rather than a local zone, so the value depends only on the calendar date.
 * Malformed text gives null.
 */
internal fun calendarDatePickerMillis(date: String): Long? =
    runCatching {
        LocalDate.parse(date.trim(), DateTimeFormatter.ofPattern("dd.MM.uuuu"))
            .atStartOfDay(ZoneOffset.UTC)
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

internal fun calendarMonthGrid(anchorDate: String, monthOffset: Int, languageCode: String? = null): CalendarMonthGrid {
    val formatter = DateTimeFormatter.ofPattern("dd.MM.uuuu")
    // Unparseable anchor text falls back to today's month instead of failing.
    val parsed = runCatching { LocalDate.parse(anchorDate, formatter) }.getOrElse { LocalDate.now(planningZone()) }
    val anchor = parsed.withDayOfMonth(1).plusMonths(monthOffset.toLong())
    // Steps back dayOfWeek minus 1 days. For a Thursday, whose value is 4, that is three days back
    // to Monday.
    val first = anchor.minusDays((anchor.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
    val locale = languageCode?.let(Locale::forLanguageTag) ?: Locale.getDefault()
    val title = anchor.format(DateTimeFormatter.ofPattern("MMMM uuuu", locale))
    val years = anchor.year
    // Weekday headers come from the grid's first week, so they always run Monday to Sunday in the
    // chosen locale.
    val weekdays = (0L..6L).map { day -> first.plusDays(day).format(DateTimeFormatter.ofPattern("EE", locale)) }
    // Six full weeks starting on the Monday on or before the first of the month
    val days = (0L..41L).map { index ->
        val date = first.plusDays(index)
        val kind = when {
            // The clock is read once per cell, so a grid built across midnight can mark two days
            // as TODAY.
            date == LocalDate.now(planningZone()) -> CalendarDayKind.TODAY
            date.dayOfWeek == DayOfWeek.SATURDAY -> CalendarDayKind.SATURDAY
            date.dayOfWeek == DayOfWeek.SUNDAY -> CalendarDayKind.SUNDAY
            else -> CalendarDayKind.NORMAL
        }
        // Comparing only the month is enough here: 42 days cannot reach the same month of another
        // year. The third argument flags days that fall inside the shown month.
        CalendarMonthDay(date.format(formatter), date.dayOfMonth, date.month == anchor.month, kind)
    }
    return CalendarMonthGrid(title, years, weekdays, days)
}

/**
 * Pure wall-clock arithmetic with no zone, so 23:30 plus 60 minutes gives the next day at 00:30.
 * Bad input gives null.
 */
internal fun calendarDateTimePlusMinutes(date: String, time: String, minutes: Int): CalendarDateTimeValue? =
    runCatching {
        val value = LocalDateTime.parse(
            "${date.trim()} ${time.trim()}",
            DateTimeFormatter.ofPattern("dd.MM.uuuu HH:mm"),
        ).plusMinutes(minutes.toLong())
        CalendarDateTimeValue(
            date = value.toLocalDate().format(DateTimeFormatter.ofPattern("dd.MM.uuuu")),
            time = value.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm")),
        )
    }.getOrNull()

internal fun calendarEventFontFamily(): FontFamily =
    FontFamily.SansSerif

/**
 * Turns an inclusive last day into the exclusive end instant, which is midnight at the start of
 * the following day in the given zone.
 */
internal fun calendarAllDayEndEpochMillis(inclusiveEndDate: String, timeZoneId: String = ""): Long? =
    runCatching {
        LocalDate.parse(inclusiveEndDate.trim(), DateTimeFormatter.ofPattern("dd.MM.uuuu"))
            .plusDays(1)
            .atStartOfDay(planningZone(timeZoneId))
            .toInstant()
            .toEpochMilli()
    }.getOrNull()

/** The current time in milliseconds since the epoch. */
internal fun currentEpochMilliseconds(): Long = System.currentTimeMillis()
