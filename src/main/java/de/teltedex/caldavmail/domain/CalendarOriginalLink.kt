/*
 * Turns a reference to one calendar component inside a stored original document into a single
 * versioned string, and parses that string back. encode checks the document reference and the
 * component's recurrence fields, then joins six fields through CollectionFields. decode splits the
 * string, rebuilds the link and calls encode only to rerun those checks, so both directions accept
 * the same values.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalLink(
    val document: CalendarOriginalReference,
    val component: CalendarOriginalComponent,
) {
    internal fun encode(): String {
        document.validate()
        require(component.uid.isNotBlank())
        if (component.recurrenceId.isEmpty()) {
            require(component.valueType.isEmpty() && component.timeZone.isEmpty())
        } else {
            // A DATE recurrence id is eight digits with no time zone. A DATE-TIME id adds T and
            // six digits, and one ending in Z must not carry a time zone.
            when (component.valueType) {
                "DATE" -> require(component.recurrenceId.matches(Regex("[0-9]{8}")) &&
                    component.timeZone.isEmpty())
                "DATE-TIME" -> require(component.recurrenceId.matches(
                    Regex("[0-9]{8}T[0-9]{6}Z?")
                ) &&
                    (!component.recurrenceId.endsWith('Z') || component.timeZone.isEmpty()))
                else -> error("Ungültige Kalenderkomponenten-Zuordnung.")
            }
        }
        return CollectionFields.encode(*arrayOf(
            "calendar-original-link-v1", document.encode(), component.uid,
            component.recurrenceId, component.valueType, component.timeZone,
        ))
    }

    companion object {
        fun decode(raw: String): CalendarOriginalLink {
            val fields = CollectionFields.decode(raw)
            require(fields.size == 6 && fields[0] == "calendar-original-link-v1")
            val link = CalendarOriginalLink(
                CalendarOriginalReference.decode(fields[1]),
                CalendarOriginalComponent(fields[2], fields[3], fields[4], fields[5]),
            )
            link.encode()
            return link
        }
    }
}
