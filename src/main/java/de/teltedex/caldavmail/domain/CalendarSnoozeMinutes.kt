/*
 * Snooze lengths in minutes: 5 to 30 minutes, then 1 to 8 hours, then 1 to 8 days.
 */
package de.teltedex.caldavmail.domain

val calendarSnoozeMinutes: List<Int> = listOf(5, 10, 15, 20, 30) +
    listOf(1, 2, 3, 4, 6, 8).map { hours -> hours * 60 } +
    listOf(1, 2, 3, 4, 6, 8).map { days -> days * 1_440 }
