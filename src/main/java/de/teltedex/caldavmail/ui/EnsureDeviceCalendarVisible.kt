/*
 * Asks the device gateway to show a calendar. Only if that succeeds does it set isVisible to true
 * in both UI state lists; otherwise it posts a failure status.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

internal suspend fun ensureDeviceCalendarVisible(
    deviceCalendarGateway: DeviceCalendarGateway,
    calendar: CalendarCollection,
    i18n: MorgaI18n,
    deviceCalendars: MutableState<List<CalendarCollection>>,
    availableCalendars: MutableState<List<AccountCalendarOption>>,
    status: MutableState<String>
) {
    if (deviceCalendarGateway.setVisible(calendar, true)) {
        // Matches by url, so every entry with that url is marked visible and all others stay
        // unchanged.
        deviceCalendars.value = deviceCalendars.value.map { current ->
            if (current.url == calendar.url) current.copy(isVisible = true) else current
        }
        // Only options whose accountEmail equals "@device.local" are changed, so a same-url
        // calendar from another account keeps its flag.
        availableCalendars.value = availableCalendars.value.map { option ->
            if (
                option.accountEmail == "@device.local" &&
                option.calendar.url == calendar.url
            ) {
                option.copy(calendar = option.calendar.copy(isVisible = true))
            } else {
                option
            }
        }
    } else {
        status.value = i18n.text("settings.calendar_visibility_failed")
    }
}
