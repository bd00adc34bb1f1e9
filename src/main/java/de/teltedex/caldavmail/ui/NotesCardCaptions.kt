package de.teltedex.caldavmail.ui

/** Captions for a notes card: its section and, optionally, its book. */
internal data class NotesCardCaptions(val section: String, val book: String?)
