/*
 * Bundles a now timestamp with today's CalendarWindow for agenda code.
 */
package de.teltedex.caldavmail.ui

internal data class AgendaClock(val now: Long, val today: CalendarWindow)
