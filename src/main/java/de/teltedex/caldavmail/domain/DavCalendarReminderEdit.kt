/*
 * Groups a list of reminder changes with a set of minute values.
 */
package de.teltedex.caldavmail.domain

class DavCalendarReminderEdit(
    val changes: List<DavCalendarReminderChange>,
    val minutes: Set<Int>
)
