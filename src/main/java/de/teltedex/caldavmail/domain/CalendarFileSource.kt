/*
 * Describes a calendar file source by id and display name, plus a flag telling whether it allows
 * import.
 */
package de.teltedex.caldavmail.domain

data class CalendarFileSource(
    val id: String,
    val name: String,
    val canImport: Boolean,
)
