/*
 * Bundles an original document with row, field and reminder maps; participation edits default to
 * an empty map when omitted.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarOccurrenceAdditions(
    val document: CalendarOriginalDocument,
    val rows: Map<String, DavDeviceCalendarRow>,
    val fields: Map<String, Set<String>>,
    val reminders: Map<String, DavCalendarReminderEdit>,
    val participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
)
