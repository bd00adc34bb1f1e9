package de.teltedex.caldavmail.ui

/** The sections the agenda panel can show. */
enum class AgendaSection(val label: String) {
    /**
     * Labels are lookup keys, not display text.
     */
    EVENTS("agenda.events"),
    REMINDERS("agenda.reminders"),
    TASKS("agenda.tasks"),
}
