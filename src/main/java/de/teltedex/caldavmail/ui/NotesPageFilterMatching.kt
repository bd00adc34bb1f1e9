@file:JvmName("NotesPageFilterKt")

package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesPagePath
import de.teltedex.caldavmail.domain.notesPagePaths
import de.teltedex.caldavmail.domain.orderedNoteChildren

/**
 * Whether the page passes this filter. Except for [NotesPageFilter.ALL], pages of books other
 * than [bookId] only pass when [acrossBooks] is set.
 */
fun NotesPageFilter.matches(path: NotesPagePath, bookId: String, acrossBooks: Boolean): Boolean {
    // The book check comes before the feature check, so a page from another book fails even when
    // it has a reminder or task.
    if (path.book.id != bookId && !acrossBooks && this != NotesPageFilter.ALL) return false
    return when (this) {
        NotesPageFilter.ALL -> true
        NotesPageFilter.REMINDERS -> path.page.hasActiveReminder
        NotesPageFilter.TASKS -> path.page.hasTask
    }
}

/**
 * The pages shown for this filter: for All, every page, book by book and section by section in
 * their order; for the others the result of [notesPagePaths], narrowed down by [matches].
 */
fun NotesPageFilter.pages(
    documents: List<NoteDocument>,
    bookId: String,
    acrossBooks: Boolean,
): List<NotesPagePath> {
    // Every filter but All uses notesPagePaths order; only All builds its own book, section, page
    // order.
    if (this != NotesPageFilter.ALL) {
        return notesPagePaths(documents).filter { matches(it, bookId, acrossBooks) }
    }
    // Pages whose section is not under a notes.book document never appear for All.
    val byParent = documents.groupBy { it.parent }
    return documents.filter { it.type == "notes.book" }.flatMap { book ->
        orderedNoteChildren(byParent[book.id] ?: emptyList(), book, "notes.section").flatMap { section ->
            orderedNoteChildren(byParent[section.id] ?: emptyList(), section, "notes.page")
                .map { NotesPagePath(it, section = section, book = book) }
        }
    }
}
