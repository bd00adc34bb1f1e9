/*
 * Runs awaitAutosave before cloud.synchronizeNotes, so that synchronization starts only after any
 * pending autosave has been handled.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/** Waits for a pending autosave, then synchronizes the notes with the cloud. */
internal suspend fun synchronizeNotesAfterAutosave(
    cloud: MorgaCloudController,
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
) {
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // The !! operator throws NullPointerException if repo.value is null here.
    cloud.synchronizeNotes(repo.value!!)
}
