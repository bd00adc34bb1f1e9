/*
 * Sets a device calendar's read-only flag, turning ordinary failures into a status message so they
 * do not leave this function.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.setDeviceCalendarReadOnly

import java.util.concurrent.CancellationException

internal suspend fun setDeviceCalendarReadOnlyOrReport(
    calendar: CalendarCollection,
    readOnly: Boolean,
    status: MutableState<String>,
) {
    try {
        setDeviceCalendarReadOnly(calendar, readOnly)
    } catch (cancelled: CancellationException) {
        // Cancellation must propagate; other failures are shown in the status line.
        throw cancelled
    } catch (failure: Exception) {
        // The exception is not rethrown, so callers can tell success from failure only through the
        // status text.
        status.value = failure.safeUiError()
    }
}
