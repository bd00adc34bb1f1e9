package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/**
 * Löscht [target] inkl. Unterbaum; wartet vorher auf ein ausstehendes Autosave.
 * Wird nicht gelöscht, wird [deleteId] wieder auf [target] gesetzt.
 */
suspend fun deleteNoteTree(
    target: NoteDocument,
    confirmedIds: Set<String>,
    writingEditor: NotesClipboardSource, i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>, writingPageId: MutableState<String?>, busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>, documents: MutableState<List<NoteDocument>>,
    deleteId: MutableState<String?>,
) {
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // Returns false when the subtree was not deleted.
    val deleted = repo.value!!.deleteSubtree(target.id, confirmedIds)
    if (deleted) {
        // The editor is cleared only when the open document was among the confirmed deleted ids.
        if (edit.value?.id in confirmedIds) edit.value = null
    } else {
        // Puts the target back into deleteId because nothing was deleted.
        deleteId.value = target.id
    }
}
