/*
 * Groups a document id and text with selections taken from it, plus a generated flag and a time
 * zone that default to false and empty.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalExportPart(
	val documentId: String,
	val text: String,
	val selected: List<CalendarOriginalExportSelection>,
	val generated: Boolean = false,
	val interpretationTimeZone: String = "",
)
