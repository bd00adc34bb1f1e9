/*
 * Fixed calendar spans, each a count of days or one month or year.
 */
package de.teltedex.caldavmail.ui

enum class DesktopCalendarPeriod(val kind: CalendarRangeKind, val amount: Int) {
    WEEK(CalendarRangeKind.DAYS, 7),
    TWO_WEEKS(CalendarRangeKind.DAYS, 14),
    MONTH(CalendarRangeKind.MONTH, 1),
    YEAR(CalendarRangeKind.YEAR, 1),
}
