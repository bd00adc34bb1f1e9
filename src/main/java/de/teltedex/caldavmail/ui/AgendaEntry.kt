package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.NoteDocument
import de.teltedex.caldavmail.domain.NoteTask

/**
 * The key pairs two strings; the account defaults to empty when not given.
 */
data class AgendaEntry(
    val key: Pair<String, String>,
    val title: String,
    val path: String,
    /** Sort key; 0 means the entry has no date. */
    val stamp: Long,
    val category: AgendaCategory,
    val account: String = "",
)

/**
 * The tasks and reminders of note [documents]: a page task or reminder keys as (page id, ""),
 * a paragraph's as (page id, element id). Done tasks and checked items are DONE, open ones DUE
 * once their reminder lies at or before [epochMillis], else UPCOMING; a plain reminder (no task)
 * is REMINDERS.
 */
internal fun agendaEntries(documents: List<NoteDocument>, epochMillis: Long): List<AgendaEntry> =
    documents.flatMap { document ->
        val page = if (document.task != null || document.reminder > 0) {
            listOf(
                AgendaEntry(
                    key = document.id to "",
                    title = document.title,
                    path = document.title,
                    stamp = document.reminder,
                    category = agendaCategory(document.task != null, document.task == NoteTask.DONE, document.reminder, epochMillis),
                    account = document.reminderAccount,
                ),
            )
        } else emptyList()
        page + document.elements.filter { it.isTask || document.checklist || it.reminder > 0 }.map { element ->
            val task = element.isTask || document.checklist
            AgendaEntry(
                key = document.id to element.id,
                title = element.text.ifBlank { document.title },
                path = document.title,
                stamp = element.reminder,
                category = agendaCategory(task, element.checked, element.reminder, epochMillis),
                account = element.reminderAccount.ifEmpty { document.reminderAccount },
            )
        }
    }

private fun agendaCategory(task: Boolean, done: Boolean, reminder: Long, now: Long): AgendaCategory = when {
    !task -> AgendaCategory.REMINDERS
    done -> AgendaCategory.DONE
    reminder in 1..now -> AgendaCategory.DUE
    else -> AgendaCategory.UPCOMING
}
