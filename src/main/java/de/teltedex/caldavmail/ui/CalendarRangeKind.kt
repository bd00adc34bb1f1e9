/*
 * Lists four kinds of calendar range: days, month, weeks and year.
 */
package de.teltedex.caldavmail.ui

enum class CalendarRangeKind {
    DAYS,
    MONTH,
    WEEKS,
    YEAR,
}
