package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument

import kotlinx.coroutines.CompletableDeferred

/**
 * A page queued for clipboard rendering; [html] is completed once the page's
 * HTML is available.
 */
internal class NotesClipboardRender(val page: NoteDocument) {
    /**
     * Completed once by whoever produces the HTML; awaiting callers suspend until then, and later
     * completions are ignored.
     */
    val html = CompletableDeferred<String>()
}
