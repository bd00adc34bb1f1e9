/*
 * Click action that builds a note page target from the agenda's notes scope and an entry's key,
 * stores it on the agenda, collapses the agenda, then calls the open-notes callback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NotePageTarget

internal class OpenNotesAction(
    private val agenda: WorkspaceAgendaState,
    private val notes: AgendaNotes?,
    private val entry: AgendaEntry,
    private val onOpenNotes: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        agenda.noteTarget =
            NotePageTarget(
                scope = checkNotNull(notes) { "Required value was null." }.scope,
                pageId = entry.key.first,
                elementId = entry.key.second,
            )
        agenda.expanded = false
        onOpenNotes()
    }
}
