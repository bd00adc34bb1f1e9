/*
 * Holds a page together with its section and book documents.
 */
package de.teltedex.caldavmail.domain

data class NotesPagePath(val page: NoteDocument, val section: NoteDocument, val book: NoteDocument)
