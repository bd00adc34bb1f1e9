/*
 * Wraps one component with an optional standalone UID, empty by default, and an optional
 * cancellation.
 */
package de.teltedex.caldavmail.domain

data class CalendarOriginalExportSelection(
	val component: CalendarOriginalComponent,
	val standaloneUid: String = "",
	val cancellation: CalendarCancellation? = null,
)
