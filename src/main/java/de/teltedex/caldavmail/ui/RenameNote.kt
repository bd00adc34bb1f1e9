/*
 * Renames a note in the repository once any pending autosave has finished.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/** Benennt [target] um; wartet vorher auf ein ausstehendes Autosave. */
suspend fun renameNote(
    target: NoteDocument, newName: String,
    writingEditor: NotesClipboardSource, i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>, writingPageId: MutableState<String?>, busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>, documents: MutableState<List<NoteDocument>>,
) {
    // Awaited first, with the same shared editor and list state that move and delete pass.
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // A null repository throws NullPointerException here, after the autosave wait.
    repo.value!!.rename(target.id, newName)
}
