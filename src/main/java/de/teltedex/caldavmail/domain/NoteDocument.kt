/*
 * Holds a note's paragraph elements, task state and reminder times, and derives alarm, marker and
 * due status from them. withText rebuilds the element list from edited text while keeping element
 * ids where it can.
 */
package de.teltedex.caldavmail.domain

data class NoteDocument(
    val id: String,
    val type: String,
    val parent: String = "",
    val title: String,
    val checklist: Boolean = false,
    val reminder: Long = 0,
    val elements: List<NoteElement> = emptyList(),
    val baseline: String? = null,
    val task: NoteTask? = null,
    val childOrder: List<String> = emptyList(),
    val reminderAccount: String = "",
    val dismissedReminder: Long = 0
) {
    val activePageReminder: Long get() = if (task == NoteTask.DONE) 0 else reminder
    val activeAlarmReminder: Long get() = if (activePageReminder == dismissedReminder) 0 else activePageReminder
    val hasActiveReminder: Boolean get() = activeAlarmReminder > 0 || elements.any { it.activeAlarmReminder > 0 }
    fun hasReminderMarker(now: Long): Boolean =
        (activePageReminder > 0 && (if (task == NoteTask.OPEN && dismissedReminder > 0) activePageReminder <= now else activeAlarmReminder > 0)) ||
            elements.any { it.hasReminderMarker(now, checklist || it.isTask) }
    val hasTask: Boolean get() = task != null || elements.any { it.isTask }
    /**
     * An open task uses the page reminder rather than the alarm reminder, so it stays due after
     * its reminder is dismissed.
     */
    fun due(now: Long): Boolean =
        (if (task == NoteTask.OPEN) activePageReminder else activeAlarmReminder) in 1..now ||
            elements.any { (if (it.checked) 0L else if (checklist || it.isTask) it.reminder else it.activeAlarmReminder) in 1..now }

    fun withText(text: String): NoteDocument {
        val lines = text.split('\n')
        val used = mutableSetOf<String>()
        // The first pass gives each line the first unused element with exactly the same text, so
        // moved lines keep their ids.
        val exact = lines.map { line -> elements.firstOrNull { it.text == line && it.id !in used }?.also { used += it.id } }
        // Lines left over take the unused element at the same index with the new text, or else a
        // new element.
        val result = lines.mapIndexed { index, line ->
            exact[index] ?: elements.getOrNull(index)?.takeIf { it.id !in used }?.also { used += it.id }?.copy(text = line)
                ?: NoteElement(newCalendarRecordId(), text = line)
        }
        // If any old element that is left unused carries a reminder or is a task, the edit fails.
        require(elements.none { it.id !in used && (it.reminder > 0 || it.isTask) }) { "Bitte die Aufgabe oder Erinnerung am Absatz vor dem Löschen entfernen." }
        return copy(elements = result)
    }
}
