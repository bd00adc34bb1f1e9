package de.teltedex.caldavmail.ui

/** How the agenda sidebar orders the task section. */
enum class AgendaTaskSort(val label: String) {
    DEADLINE("agenda.task_sort_deadline"),
    TITLE("agenda.task_sort_title"),
    STATUS("agenda.task_sort_status");

    /** Order agenda entries, with the entry's stamp as the final tie-breaker. */
    fun sort(entries: List<AgendaEntry>): List<AgendaEntry> {
        // Deadline order also breaks ties for the title and status sorts.
        val deadlineFirst = compareBy<AgendaEntry> {
            // Undated entries (stamp 0) sort after all dated ones.
            if (it.stamp == 0L) Long.MAX_VALUE else it.stamp
        }
        val comparator = when (this) {
            DEADLINE -> deadlineFirst
            TITLE -> compareBy<AgendaEntry> { alphabeticalSortKey(it.title) }.then(deadlineFirst)
            // Due tasks come first, then upcoming, done, and reminders last.
            STATUS -> compareBy<AgendaEntry> { entry ->
                when (entry.category) {
                    AgendaCategory.DUE -> 0
                    AgendaCategory.UPCOMING -> 1
                    AgendaCategory.DONE -> 2
                    AgendaCategory.REMINDERS -> 3
                }
            }.then(deadlineFirst)
        }
        // The sort is stable, so entries equal on every key keep their input order.
        return entries.sortedWith(comparator)
    }

    companion object {
        /**
         * Unknown, null or renamed saved names fall back to the deadline sort.
         */
        fun restore(saved: String?): AgendaTaskSort = entries.firstOrNull { it.name == saved } ?: DEADLINE
    }
}
