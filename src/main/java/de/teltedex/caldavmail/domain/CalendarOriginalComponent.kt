/*
 * Holds a uid plus three string fields that default to empty when omitted.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalComponent(
    val uid: String,
    val recurrenceId: String = "",
    val valueType: String = "",
    val timeZone: String = ""
)
