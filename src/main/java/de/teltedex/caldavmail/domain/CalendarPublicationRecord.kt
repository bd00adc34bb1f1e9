/*
 * Holds one publication entry: an id with busy and details strings.
 */
package de.teltedex.caldavmail.domain

data class CalendarPublicationRecord(val id: String, val busy: String, val details: String)
