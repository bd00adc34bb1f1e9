/*
 * Ties a notes reminder entry to the scope string it belongs to.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesReminderEntry

internal data class ScopedNotesReminder(
    val scope: String,
    val entry: NotesReminderEntry,
)
