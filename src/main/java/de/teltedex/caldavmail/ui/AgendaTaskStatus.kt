package de.teltedex.caldavmail.ui

/**
 * Each status maps one-to-one to an agenda category; label is a translation key, not display text.
 */
enum class AgendaTaskStatus(
    val category: AgendaCategory,
    val label: String,
) {
    UPCOMING(AgendaCategory.UPCOMING, "agenda.upcoming_tasks"),
    DUE(AgendaCategory.DUE, "agenda.due_tasks"),
    DONE(AgendaCategory.DONE, "agenda.done_tasks"),
}

/** Open tasks: a new agenda lists upcoming and due tasks, done ones only when chosen. */
val defaultAgendaTaskStatuses: Set<AgendaTaskStatus> = setOf(AgendaTaskStatus.UPCOMING, AgendaTaskStatus.DUE)
