/*
 * Moves a page or section under a new parent, then points the Compose selection at it, but only
 * after pending autosave finishes and the repository move returns.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/** Verschiebt [target] (Seite oder Abschnitt) in [destination] und aktualisiert die Auswahl. */
suspend fun moveNote(
    target: NoteDocument, destination: NoteDocument,
    writingEditor: NotesClipboardSource, i18n: MorgaI18n,
    repo: MutableState<NotesRepository?>, writingPageId: MutableState<String?>, busy: MutableState<Boolean>,
    edit: MutableState<NoteDocument?>, documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String>, sectionId: MutableState<String>,
    zoom: MutableIntState, pageFilter: MutableState<NotesPageFilter?>, readingOverview: MutableState<NotesViewPreference?>,
    pageId: MutableState<String>,
) {
    awaitAutosave(writingEditor, i18n, repo, writingPageId, busy, edit, documents)
    // Throws IllegalStateException when no repository is open, before any selection state changes.
    checkNotNull(repo.value).move(target.id, target.parent, destination.id)
    val kind = target.type
    // For a page, destination is its new section, so destination.parent and destination.id come
    // before the page id.
    if (kind == "notes.page") {
        showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, destination.parent, destination.id, target.id)
    } else {
        // Die offene Seite bleibt nur erhalten, wenn der verschobene Abschnitt gerade angezeigt wird.
        val openPage = pageId.value.takeIf { sectionId.value == target.id } ?: ""
        // A moved section sits directly under destination, so destination.id comes first and
        // target.id second.
        showSection(bookId, sectionId, zoom, pageFilter, readingOverview, pageId, destination.id, target.id, openPage)
    }
}
