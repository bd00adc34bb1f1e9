package de.teltedex.caldavmail.domain

/** Eintrag der In-App-Erinnerungsliste. */
data class NotesReminderEntry(
    val key: NotesReminderKey,
    val title: String,
    val path: String,
)
