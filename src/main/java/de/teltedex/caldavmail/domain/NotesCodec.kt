/*
 * Converts a NoteDocument to and from a flat list of string fields serialized through
 * CollectionFields, led by a schema tag that fixes each element's width and what trails the
 * element list. encode derives a chain of feature flags, picks the highest tag they need and
 * appends only the matching fields. decode reads the tag back, recomputes element width and tail
 * length, and checks the total field count exactly before building elements, which then pass
 * NotesRichText and NotesImages validation.
 */
package de.teltedex.caldavmail.domain

internal object NotesCodec {
    fun encode(note: NoteDocument): String {
        require(note.dismissedReminder >= 0L && note.elements.all { it.dismissedReminder >= 0L })
        // Flags cascade: dismissed reminders imply task flags, which imply reminder accounts,
        // which imply rich text, so each higher schema carries every lower optional column.
        val enterpriseDismissed = note.dismissedReminder > 0L || note.elements.any { it.dismissedReminder > 0L }
        val enterpriseTasks = enterpriseDismissed || note.elements.any(NoteElement::isTask)
        val personalReminders = enterpriseTasks || note.reminderAccount.isNotEmpty() ||
            note.elements.any { it.reminderAccount.isNotEmpty() }
        // Reminder and task features are accepted only on pages without a child order, so the
        // notes-v4 branch below never combines with them.
        require(!personalReminders || note.type == "notes.page" && note.childOrder.isEmpty())
        val rich = personalReminders || note.task != null || note.elements.any { it.richText.isNotEmpty() }
        // Order of checks matters: child order wins first, then the strongest feature flag,
        // falling back to notes-v1 when nothing optional is present.
        val schema = when {
            note.childOrder.isNotEmpty() -> "notes-v4"
            enterpriseDismissed -> "notes-v7"
            enterpriseTasks -> "notes-v6"
            personalReminders -> "notes-v5"
            note.task != null -> "notes-v3"
            rich -> "notes-v2"
            else -> "notes-v1"
        }
        // Header is schema, parent, title, checklist flag, reminder and element count, which
        // decode reads at indexes 0 to 5.
        val fields = buildList {
            addAll(
                listOf(
                    schema, note.parent, note.title, note.checklist.flag(),
                    note.reminder.toString(), note.elements.size.toString(),
                ),
            )
            note.elements.forEach { element ->
                addAll(listOf(element.id, element.text, element.checked.flag(), element.reminder.toString()))
                if (rich) add(element.richText)
                if (personalReminders) add(element.reminderAccount)
                if (enterpriseTasks) add(element.isTask.flag())
                if (enterpriseDismissed) add(element.dismissedReminder.toString())
            }
            // With reminder accounts the task slot is written even when empty, so decode finds the
            // account at a fixed offset.
            if (personalReminders) {
                add(note.task?.name.orEmpty())
                add(note.reminderAccount)
                if (enterpriseDismissed) add(note.dismissedReminder.toString())
            } else note.task?.let { add(it.name) }
            // Child order is written as a count followed by the ids.
            if (note.childOrder.isNotEmpty()) {
                require(note.type != "notes.page" && note.task == null && note.elements.isEmpty())
                add(note.childOrder.size.toString())
                addAll(note.childOrder)
            }
        }
        return CollectionFields.encode(*fields.toTypedArray())
    }

    fun decode(type: String, id: String, payload: String, allowImageReferences: Boolean = false): NoteDocument {
        require(type in NOTE_TYPES)
        val fields = CollectionFields.decode(payload)
        require(
            fields.size >= 6 && fields[0] in
                setOf("notes-v1", "notes-v2", "notes-v3", "notes-v4", "notes-v5", "notes-v6", "notes-v7"),
        )
        val enterpriseDismissed = fields[0] == "notes-v7"
        val enterpriseTasks = enterpriseDismissed || fields[0] == "notes-v6"
        val personalReminders = enterpriseTasks || fields[0] == "notes-v5"
        // Index of the reminder account inside an element's fields
        val firstReminderField = 5
        // Number of fields per element for this payload version
        val elementWidth = when {
            enterpriseDismissed -> 8
            enterpriseTasks -> 7
            personalReminders -> 6
            // Plain and child-order payloads have no rich text column; notes-v2 and notes-v3 add
            // it as a fifth field.
            fields[0] == "notes-v1" || fields[0] == "notes-v4" -> 4
            else -> 5
        }
        val legacyTask = fields[0] == "notes-v3"
        val hasChildOrder = fields[0] == "notes-v4"
        val count = fields[5].toInt().also { require(it in 0..10000) }
        // For example, notes-v6 with 2 elements gives 6 + 2 * 7 = 20, so the task sits at index 20
        // and the account at 21, for 22 fields in total.
        val elementEnd = 6 + count * elementWidth
        val childOrder = if (hasChildOrder) {
            require(type != "notes.page" && count == 0)
            val orderCount = fields.getOrNull(elementEnd)?.toIntOrNull()
                ?.takeIf { it in 1..10000 && fields.size == elementEnd + 1 + it }
            require(orderCount != null)
            fields.subList(elementEnd + 1, fields.size).also {
                // Child ids must be non-blank and unique.
                require(it.all(String::isNotBlank) && it.toSet().size == it.size)
            }
        } else {
            // Trailing task, reminder account and dismissed reminder fields
            val fixedTail = when {
                enterpriseDismissed -> 3
                personalReminders -> 2
                legacyTask -> 1
                else -> 0
            }
            // The exact size check rejects both truncated and padded payloads for the
            // non-child-order versions.
            require(fields.size == elementEnd + fixedTail)
            emptyList()
        }
        val elements = (0 until count).map { index ->
            val offset = 6 + index * elementWidth
            NoteElement(
                id = fields[offset],
                text = fields[offset + 1],
                checked = fields[offset + 2].flag(),
                reminder = fields[offset + 3].timestamp(),
                richText = if (elementWidth >= 5) fields[offset + 4] else "",
                reminderAccount = if (personalReminders) fields[offset + firstReminderField].account() else "",
                isTask = enterpriseTasks && fields[offset + firstReminderField + 1].flag(),
                dismissedReminder = if (enterpriseDismissed) {
                    fields[offset + firstReminderField + 2].timestamp()
                } else {
                    0L
                },
            ).also { NotesRichText.validate(it.richText, it.text, allowImageReferences) }
        }
        require(
            elements.all { it.id.isNotBlank() } &&
                elements.map(NoteElement::id).distinct().size == elements.size,
        )
        require(fields[2].isNotBlank() && fields[2].length <= 1000)
        // Only pages may hold elements, and the parent is empty exactly when the type is
        // notes.book.
        require((type == "notes.page" || count == 0) && (type == "notes.book") == fields[1].isEmpty())
        require(!legacyTask && !personalReminders || type == "notes.page")
        val taskIndex = elementEnd
        val task = if (legacyTask || personalReminders) {
            // An empty task field means no task; any other value is resolved by NoteTask.valueOf.
            fields[taskIndex].takeIf(String::isNotEmpty)?.let(NoteTask::valueOf)
        } else {
            null
        }
        // notes-v3 must carry a task, matching encode, which picks that tag only when a task is
        // set.
        require(!legacyTask || task != null)
        val accountIndex = taskIndex + 1
        return NoteDocument(
            id = id, type = type, parent = fields[1], title = fields[2], checklist = fields[3].flag(),
            reminder = fields[4].timestamp(),
            elements = elements, baseline = payload, task = task, childOrder = childOrder,
            reminderAccount = if (personalReminders) fields[accountIndex].account() else "",
            dismissedReminder = if (enterpriseDismissed) fields[accountIndex + 1].timestamp() else 0L,
        ).also { NotesImages.validate(it, allowImageReferences) }
    }

    private fun Boolean.flag() = if (this) "1" else "0"
    private fun String.flag(): Boolean {
        // Anything other than "0" or "1" is rejected rather than read as false.
        require(this == "0" || this == "1")
        return this == "1"
    }
    /**
     * toLong throws on non-numeric text, and negative values fail the require.
     */
    private fun String.timestamp(): Long = toLong().also { require(it >= 0) }
    private fun String.account(): String = also {
        // Accounts are limited to 320 characters with no control characters; the string is
        // returned unchanged.
        require(it.length <= 320 && it.none(Char::isISOControl))
    }
}
