/*
 * Recurrence frequencies, each carrying uppercase rule text matching iCalendar FREQ values.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarRecurrenceFrequency(val ruleValue: String) {
    DAILY("DAILY"),
    WEEKLY("WEEKLY"),
    MONTHLY("MONTHLY"),
    YEARLY("YEARLY"),
}
