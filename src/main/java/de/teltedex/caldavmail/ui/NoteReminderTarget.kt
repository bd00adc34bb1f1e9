/*
 * Points at a note page, or at one element on it, and writes a reminder stamp into that target.
 * applyReminder calls matches first, so a page that does not match comes back unchanged.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteTask

internal data class NoteReminderTarget(
    val pageId: String,
    val elementId: String = ""
) {
    fun matches(page: NoteDocument?): Boolean {
        if (page?.id != pageId) return false
        // An empty elementId targets the whole page; otherwise an element with that id must exist
        // on the page.
        return elementId.isEmpty() || page.elements.any { it.id == elementId }
    }

    fun applyReminder(
        page: NoteDocument,
        stamp: Long,
        isTask: Boolean,
        account: String
    ): NoteDocument {
        if (!matches(page)) return page
        if (elementId.isEmpty()) {
            // A stamp of 0 also clears dismissedReminder, and the account is kept only for a
            // positive stamp or a task.
            return page.copy(
                reminder = stamp,
                dismissedReminder = if (stamp == 0L) 0L else page.dismissedReminder,
                task = if (isTask) page.task ?: NoteTask.OPEN else null,
                reminderAccount = (account.takeIf { stamp > 0L || isTask }).orEmpty()
            )
        }
        return page.copy(
            elements = page.elements.map { element ->
                if (element.id != elementId) return@map element
                element.copy(
                    checked = element.checked &&
                        (page.checklist || (isTask && element.isTask)),
                    reminder = stamp,
                    dismissedReminder = if (stamp == 0L) 0L else element.dismissedReminder,
                    isTask = isTask && !page.checklist,
                    reminderAccount = (account.takeIf { stamp > 0L || isTask || page.checklist })
                        .orEmpty()
                )
            }
        )
    }
}
