package de.teltedex.caldavmail.domain

/**
 * Pairs the resulting store snapshot with the import outcome.
 */
data class CalendarOriginalImport(
	val snapshot: CalendarEventStoreSnapshot,
	val result: CalendarImportResult,
)
