/*
 * Describes one device calendar event projected from an original component, with its own column
 * values, attendees and reminders.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceProjectedCalendarEvent(
    val originalComponent: CalendarOriginalComponent,
    val originalStart: Long?,
    val values: Map<String, String?>,
    val attendees: List<Map<String, String?>>,
    val reminders: List<Map<String, String?>>,
) {
    /**
     * True for an occurrence that has an original start while its component's recurrenceId is
     * empty.
     */
    val derived: Boolean get() = originalStart != null && originalComponent.recurrenceId.isEmpty()
    val entityKey: String get() = davCalendarOccurrenceEntityKey(
        originalComponent.uid,
        values["originalAllDay"] == "1",
        originalStart,
    )
}
