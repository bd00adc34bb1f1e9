/*
 * Waits for awaitAutosave to return, then calls showSection with the book's id, so that a pending
 * autosave is settled before the view switches to the book.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/** Waits for a pending autosave, then shows the given book. */
internal suspend fun openNotesSectionAfterAutosave(
    book: NoteDocument,
    writingEditor: NotesClipboardSource?,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    zoom: MutableIntState,
    pageFilter: MutableState<NotesPageFilter?>,
    readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String>,
) {
    // If this call throws, showSection is skipped.
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // Only the id is read from book, and the last argument is an empty string.
    showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, book.id, "")
}
