package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DeviceCalendarGateway

/**
 * Marks the calendar of [option] as visible on the device calendar.
 */
class ToggleCalendarVisibility(
    private val deviceCalendarGateway: DeviceCalendarGateway,
    private val option: AccountCalendarOption
) {
    /**
     * Calling this only sets visibility to true; it never hides the calendar, so repeated calls
     * leave it visible.
     */
    suspend operator fun invoke() {
        deviceCalendarGateway.setVisible(option.calendar, true)
    }
}
