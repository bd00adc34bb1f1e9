package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotesReminderKey

/** Identifies a due banner by its scope and reminder. */
data class NotesDueBannerKey(val scope: String, val reminder: NotesReminderKey)
