/*
 * Immutable value holding an id, a numeric revision and a payload string, compared by content.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalConflictSource(val id: String, val revision: Long, val payload: String)
