/*
 * Waits for the pending autosave, resolves the given record on the repository with the flag false,
 * then clears the writing page id, in that order, so resolving works on the autosaved state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun resolveRecordAfterAutosave(
    record: CollectionRecord,
    writingEditor: NotesClipboardSource,
    i18n: MorgaI18n,
    repoState: MutableState<NotesRepository?>,
    writingPageIdState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    editState: MutableState<NoteDocument?>,
    documentsState: MutableState<List<NoteDocument>>,
) {
    awaitAutosave(
        writingEditor,
        i18n,
        repoState,
        writingPageIdState,
        busyState,
        editState,
        documentsState,
    )
    // A repository must be present once the autosave finishes, because a null value makes !! throw
    // here.
    val repo = repoState.value!!
    repo.resolve(record, false)
    // Schreibseite nach dem Aufloesen zuruecksetzen
    writingPageIdState.value = null
}
