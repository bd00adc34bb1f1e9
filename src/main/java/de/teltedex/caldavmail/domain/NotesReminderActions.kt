package de.teltedex.caldavmail.domain

/**
 * Dokument nach "Erinnerung widerrufen" fuer die Erinnerung [key], oder null,
 * wenn der Schluessel nicht (mehr) zur aktiven Erinnerung dieser Seite passt.
 */
fun NoteDocument.withReminderOff(key: NotesReminderKey): NoteDocument? {
    // Only a page of type notes.page with a positive stamp can match a key; a stale or foreign key
    // yields null so the caller can ignore it.
    if (type != "notes.page" || id != key.pageId || key.stamp <= 0L) return null
    return if (key.elementId == null) {
        // The stamp must equal the currently active alarm, so a key for an older reminder time no
        // longer dismisses anything.
        if (activeAlarmReminder != key.stamp) return null
        // An open task keeps its reminder and only records the dismissal; otherwise the reminder
        // is cleared entirely.
        if (task == NoteTask.OPEN) copy(dismissedReminder = key.stamp)
        else copy(reminder = 0L, dismissedReminder = 0L)
    } else {
        val active = elements.firstOrNull { it.id == key.elementId && it.activeAlarmReminder == key.stamp }
            ?: return null
        copy(elements = elements.map {
            when {
                it.id != active.id -> it
                // In a checklist, or for a task element, the reminder stays and only the dismissal
                // is stored; plain elements lose it.
                checklist || it.isTask -> it.copy(dismissedReminder = key.stamp)
                else -> it.copy(reminder = 0L, dismissedReminder = 0L)
            }
        })
    }
}

/**
 * Uebernimmt bei unveraenderter Erinnerungszeit die Reminder-/Dismiss-Zustaende
 * aus [stored] in dieses Dokument. Wurde die Zeit gegenueber [base] in [edited]
 * geaendert, bleiben die Zustaende dieses Dokuments erhalten. Gilt fuer die
 * Seite und fuer jedes einzelne Element.
 */
fun NoteDocument.followUnchangedReminderDates(
    base: NoteDocument,
    stored: NoteDocument,
    edited: NoteDocument = this,
): NoteDocument {
    // The page follows stored only when the edit left its reminder time unchanged; a new time
    // keeps this document's own state.
    val page = if (edited.reminder == base.reminder) stored.reminder else reminder
    val pageDismissed = if (edited.reminder == base.reminder) stored.dismissedReminder
        else dismissedReminder
    return copy(
        reminder = page,
        dismissedReminder = pageDismissed,
        elements = elements.map { element ->
            val before = base.elements.firstOrNull { it.id == element.id }
            val current = stored.elements.firstOrNull { it.id == element.id }
            val changed = edited.elements.firstOrNull { it.id == element.id }
            // An element takes stored state only if it exists in all three versions; new or
            // removed elements keep their own values.
            if (before != null && current != null && changed != null &&
                changed.reminder == before.reminder) element.copy(
                reminder = current.reminder,
                dismissedReminder = current.dismissedReminder,
            ) else element
        },
    )
}
