/*
 * Forwards a reload of the notes screen's state to reload. It passes every state holder through
 * unchanged and in the same order, so callers have one named entry point.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CollectionRecord
import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NotesRepository

/**
 * Takes the ten state holders the notes screen shares and returns whatever reload returns.
 */
internal suspend fun notesReload(
    repo: MutableState<NotesRepository?>,
    documents: MutableState<List<NoteDocument>>,
    bookId: MutableState<String>,
    sectionId: MutableState<String>,
    pageId: MutableState<String>,
    writingPageId: MutableState<String?>,
    edit: MutableState<NoteDocument?>,
    writingBaseline: MutableState<NoteDocument?>,
    hasLocal: MutableState<Boolean>,
    conflicts: MutableState<List<CollectionRecord>>,
) = reload(repo, documents, bookId, sectionId, pageId, writingPageId, edit, writingBaseline, hasLocal, conflicts)
