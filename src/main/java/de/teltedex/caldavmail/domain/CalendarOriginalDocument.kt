/*
 * Bundles an original's reference with its full text and the components found in that text.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalDocument(
	val reference: CalendarOriginalReference,
	val text: String,
	val components: List<CalendarOriginalComponent>,
)
