/*
 * Loads a workspace snapshot from the repository into the shared Compose states, repeating only
 * after a non-cancellation failure. Documents and conflicts are replaced on every successful load.
 * An open edit that has a baseline, and the writing baseline, are each passed with the decoded
 * baseline and the stored copy to followUnchangedReminderDates. The view is then refreshed through
 * showDocuments only when it is safe for local edits.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesCodec
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.followUnchangedReminderDates
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** Reloads the notes workspace, retrying every two seconds after a failure. */
internal suspend fun notesWorkspaceSync(
    repository: NotesRepository,
    documents: MutableState<List<NoteDocument>>,
    conflicts: MutableState<List<CollectionRecord>>,
    edit: MutableState<NoteDocument?>,
    writingBaseline: MutableState<NoteDocument?>,
    busy: MutableState<Boolean>,
    writingPageId: MutableState<String?>,
    pageId: MutableState<String>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    error: MutableState<String?>,
) {
    // The loop ends only through the return after a successful pass or through a rethrown
    // cancellation.
    while (true) {
        try {
            val snapshot = repository.workspaceSnapshot()
            documents.value = snapshot.documents
            conflicts.value = snapshot.conflicts
            val open = edit.value
            // When nothing is open, open?.id is null, so a match needs a document whose id is
            // null.
            val stored = snapshot.documents.firstOrNull { it.id == open?.id }
            if (open != null && stored != null && open.baseline != null) {
                // The open document's baseline is decoded with its own type and id, which gives
                // the reference that the reconciliation compares against.
                val loadedBaseline = NotesCodec.decode(open.type, open.id, open.baseline)
                val reconciledOpen = open.followUnchangedReminderDates(loadedBaseline, stored)
                edit.value = reconciledOpen
                // The writing baseline is reconciled only when one exists; a null stays null.
                writingBaseline.value = writingBaseline.value?.let { previous ->
                    previous.followUnchangedReminderDates(loadedBaseline, stored)
                }
            }
            val visibleDocument = edit.value
            val renderedVisibleDocument = visibleDocument?.let(NotesCodec::encode)
            // When no document is open, both sides are null, so changedLocally is false.
            val changedLocally = renderedVisibleDocument != visibleDocument?.baseline
            val loadedVisibleDocument = snapshot.documents.firstOrNull { it.id == visibleDocument?.id }
            val remoteVisibleDocument = loadedVisibleDocument?.let(NotesCodec::encode)
            // Refresh the view only when it would not discard local edits that differ from the loaded copy.
            if (!busy.value && writingPageId.value != pageId.value &&
                (!changedLocally || remoteVisibleDocument == renderedVisibleDocument)
            ) {
                // For example, an edit that differs from its baseline is still refreshed when the
                // loaded copy encodes to the same text as the edit.
                showDocuments(
                    documents = documents,
                    bookId = bookId,
                    sectionId = sectionId,
                    pageId = pageId,
                    writingPageId = writingPageId,
                    edit = edit,
                    writingBaseline = writingBaseline,
                    loaded = snapshot.documents,
                )
            }
            return
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being reported and
            // retried.
            throw exception
        } catch (exception: Exception) {
            error.value = safeUiError(exception)
        }
        // Waits 2,000 ms, which is two seconds, before the next attempt.
        delay(2_000L)
    }
}
