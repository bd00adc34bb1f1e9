package de.teltedex.caldavmail.ui

/**
 * The mode switch of the notes page: All shows every page, the other two show only pages that
 * carry the respective feature (a reminder that is still active, or a task). The label is the key
 * of the text shown for the mode.
 */
enum class NotesPageFilter(val label: String) {
    /**
     * The label is a text key, not display text; renaming it breaks the lookup of the shown text.
     */
    ALL("notes.filter_all"),
    REMINDERS("notes.filter_reminders"),
    TASKS("notes.filter_tasks"),
}
