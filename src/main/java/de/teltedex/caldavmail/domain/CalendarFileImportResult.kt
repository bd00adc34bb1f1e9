/*
 * Tells whether a calendar file import took place, with its events and an existingVersion string
 * that is empty unless given.
 */
package de.teltedex.caldavmail.domain

data class CalendarFileImportResult(
    val imported: Boolean,
    val events: List<CalendarEvent>,
    val existingVersion: String = "",
)
