/*
 * Carries a preloaded calendar window, selected ids and suspend callbacks that read a window's
 * events or refresh it, returning a nullable Throwable.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarEvent

internal class DatePickerEventLoader(
    val cacheVersion: List<Any?>,
    val selectedIds: Set<String>,
    val preloaded: CalendarWindow,
    val read: suspend (CalendarWindow) -> List<CalendarEvent>,
    val refresh: suspend (CalendarWindow) -> Throwable?
)
