package de.teltedex.caldavmail.domain

/** Eindeutiger Schluessel einer Erinnerung inkl. Erinnerungszeit. */
data class NotesReminderKey(val pageId: String, val elementId: String?, val stamp: Long)
