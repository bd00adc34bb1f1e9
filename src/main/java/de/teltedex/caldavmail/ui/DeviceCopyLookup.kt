/*
 * Saves an event to a device calendar at most once per copy uid and reuses the saved result on
 * later calls.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.CalendarCollection
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.DeviceCalendarGateway

private class DeviceCopyLookup(
    private val confirmedDeviceCopies: MutableMap<String, CalendarEvent>,
    private val copy: CalendarEvent,
    private val deviceCalendarGateway: DeviceCalendarGateway,
) {
    suspend operator fun invoke(
        calendar: CalendarCollection,
        deviceEvent: CalendarEvent,
    ): CalendarEvent =
        confirmedDeviceCopies.getOrPut(copy.uid) {
            deviceCalendarGateway.save(calendar, deviceEvent)
        }
}
