/*
 * Follows the same order as resolveRecordAfterAutosave but passes true to resolve. It awaits the
 * autosave with the shared state holders, resolves the record on the repository, then clears the
 * writing page id.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

internal suspend fun resolveRecordForcedAfterAutosave(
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
    // The caller must make sure a repository is loaded, because a null value makes !! throw here.
    val repo = repoState.value!!
    repo.resolve(record, true)
    // Schreibseite nach dem Aufloesen zuruecksetzen
    writingPageIdState.value = null
}
