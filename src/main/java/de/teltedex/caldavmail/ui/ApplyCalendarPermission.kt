/*
 * Applies the user's choice to include device calendars: permission is asked for only when
 * enabling, and preferences are saved after the flag changes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DeviceCalendarGateway

internal suspend fun applyCalendarPermission(
    requested: Boolean,
    deviceCalendarGateway: DeviceCalendarGateway,
    i18n: MorgaI18n,
    saveCalendarPreferences: () -> Unit,
    status: MutableState<String>,
    includeDeviceCalendars: MutableState<Boolean>,
) {
    // Disabling skips the permission request; a refusal returns before the flag changes or
    // anything is saved.
    if (requested && !deviceCalendarGateway.requestPermission()) {
        status.value = i18n.text("settings.calendar_permission_denied")
        return
    }
    includeDeviceCalendars.value = requested
    saveCalendarPreferences()
}
