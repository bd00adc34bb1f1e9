package de.teltedex.caldavmail.domain

data class NoteElement(
    val id: String,
    val text: String = "",
    val checked: Boolean = false,
    val reminder: Long = 0,
    val richText: String = "",
    val reminderAccount: String = "",
    val isTask: Boolean = false,
    val dismissedReminder: Long = 0
) {
    /**
     * Zero when checked or when the reminder equals the dismissed one, so a reminder rescheduled
     * after dismissal becomes active again.
     */
    val activeAlarmReminder: Long
        get() = reminder.takeUnless { checked || reminder == dismissedReminder } ?: 0L

    /**
     * Shared list/text marker rule. Alarm reminders stop marking once dismissed;
     * dismissed task reminders keep marking once they are due.
     */
    fun hasReminderMarker(now: Long, asTask: Boolean = isTask): Boolean {
        // Checked elements and elements without a reminder never show a marker, whatever was
        // dismissed.
        if (checked || reminder <= 0) return false
        // For a dismissed task the marker depends on the clock: a reminder at 100 marks only once
        // now is 100 or later.
        return if (asTask && dismissedReminder > 0) reminder <= now else activeAlarmReminder > 0
    }
}
