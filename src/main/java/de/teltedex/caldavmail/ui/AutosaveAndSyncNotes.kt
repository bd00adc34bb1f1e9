/*
 * All Compose state holders are passed through to awaitAutosave. The repository is read from
 * repoState only after that call returns, so the adopt and sync steps see whatever state the
 * autosave step left behind.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.MorgaCloudController
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

// Notizen: erst den laufenden Autosave abwarten, dann den lokalen Stand ins
// Repository uebernehmen und, falls erlaubt, die Notizen abgleichen.
internal suspend fun autosaveAndSyncNotes(
    canSyncNotes: Boolean,
    cloud: MorgaCloudController,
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
    // If no repository is set, the call returns quietly and nothing is adopted or synchronized.
    val repo = repoState.value ?: return
    repo.adoptLocal()
    if (canSyncNotes) {
        cloud.synchronizeNotes(repo)
    }
}
