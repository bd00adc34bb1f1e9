/*
 * Collects selection ids for device calendars under "@device.local" as a set, or returns an empty
 * set when calendar permission is missing.
 */
package de.teltedex.caldavmail.domain

internal fun calendarSelectionIdsProvider(): suspend () -> Set<String> = {
    val gateway = defaultDeviceCalendarGateway()
    if (!gateway.hasPermission()) {
        emptySet()
    } else {
        gateway.calendars().mapTo(mutableSetOf()) { calendarSelectionId("@device.local", it.url) }
    }
}
