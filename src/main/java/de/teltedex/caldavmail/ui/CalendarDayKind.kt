/*
 * Names four kinds of calendar day: normal, today, Saturday and Sunday.
 */
package de.teltedex.caldavmail.ui

enum class CalendarDayKind {
    NORMAL,
    TODAY,
    SATURDAY,
    SUNDAY,
}
