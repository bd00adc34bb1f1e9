/*
 * Reads events for pickerWindow through the loader held in loaderState; if either is null,
 * checkNotNull throws IllegalStateException.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.CalendarEvent

internal suspend fun loadCalendarDateSelectionEvents(
    pickerWindow: CalendarWindow?,
    loaderState: State<DatePickerEventLoader?>
): List<CalendarEvent> {
    return checkNotNull(loaderState.value).read(checkNotNull(pickerWindow))
}
