package de.teltedex.caldavmail.ui

/** Reasons Cut is refused for a selection. */
enum class NotesCutRestriction { PARAGRAPH_ASSOCIATIONS, INCOMPLETE_EXPORT }
