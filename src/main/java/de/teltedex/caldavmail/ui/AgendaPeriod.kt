package de.teltedex.caldavmail.ui

/** The number of days the agenda lists. */
enum class AgendaPeriod(val days: Int) {
    TODAY(1),
    TWO_DAYS(2),
    THREE_DAYS(3),
    FOUR_DAYS(4),
    FIVE_DAYS(5),
    ONE_WEEK(7),
    TWO_WEEKS(14),
    ;

    /** The agenda's visible date range, derived from the given calendar window. */
    fun window(today: CalendarWindow): CalendarWindow =
        today.copy(toEpochMillis = calendarCellStart(today, days, 0), dayCount = days)
}
