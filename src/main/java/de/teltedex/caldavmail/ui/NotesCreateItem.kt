/*
 * Creates a notebook, section or page once the pending autosave has run, then points the shared
 * Compose state at the new item. Notebooks use the repository's own creation call with a first
 * section name; other types get a fresh record id and are saved directly.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository
import de.teltedex.caldavmail.domain.newCalendarRecordId

internal suspend fun notesCreateItem(
    type: String,
    firstSection: String,
    writingEditor: NotesClipboardSource,
    i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>,
    writingPageId: MutableState<String?>,
    busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>,
    documents: MutableState<List<NoteDocument>>,
    name: MutableState<String>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    zoom: MutableIntState,
    pageFilter: MutableState<NotesPageFilter?>,
    readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String>,
    newPageChecklist: MutableState<Boolean>,
) {
    // Runs the pending autosave before anything is created, so edits to the open page are dealt
    // with first.
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    if (type == "notes.book") {
        val created = repo.value!!.createNotebook(name.value, firstSection)
        showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, created.parent, created.id)
    } else {
        val id = newCalendarRecordId()
        // A section goes under the open notebook; any other non-book type, such as a page, goes
        // under the open section.
        val parent = if (type == "notes.section") bookId.value else sectionId.value
        val note = NoteDocument(
            id,
            type,
            parent,
            name.value.trim(),
            type == "notes.page" && newPageChecklist.value,
        )
        repo.value!!.save(note)
        if (type == "notes.section") {
            showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, bookId.value, id)
        } else {
            // A new page is opened for editing instead of showing a section.
            pageId.value = id
            edit.value = note
        }
    }
}
