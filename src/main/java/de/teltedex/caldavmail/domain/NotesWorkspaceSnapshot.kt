/*
 * Pairs the note documents with the collection records held as conflicts.
 */
package de.teltedex.caldavmail.domain

data class NotesWorkspaceSnapshot(
    val documents: List<NoteDocument>,
    val conflicts: List<CollectionRecord>,
)
