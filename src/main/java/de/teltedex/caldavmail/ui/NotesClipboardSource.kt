package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteElement

/**
 * Cut/copy source for the desktop editor paths. The element snapshot is pulled
 * through [snapshotElements] and compared against the last accepted value.
 * [exportHtml] supplies the HTML export.
 */
class NotesClipboardSource {
    var exportHtml: (suspend (String) -> String?)? = null
    var snapshotElements: (suspend () -> List<NoteElement>?)? = null
    /**
     * Set only by acceptSnapshot and compared with !=, so an equal list in a new instance still
     * counts as a repeat.
     */
    var lastAcceptedElements: List<NoteElement>? = null

    /** Null snapshots and snapshots equal to the last accepted one are rejected. */
    fun acceptSnapshot(elements: List<NoteElement>?): List<NoteElement>? =
        elements?.takeIf { it != lastAcceptedElements }?.also { lastAcceptedElements = it }
}
