package de.teltedex.caldavmail.domain

/**
 * Desktop always uses the single shared DesktopDeviceCalendarGateway object.
 */
fun defaultDeviceCalendarGateway(): DeviceCalendarGateway = DesktopDeviceCalendarGateway

/**
 * Reads the device and calendar id from a device calendar URL of the form
 * `device://<device>/<calendar id>`; any other URL is no device calendar and gives null.
 */
fun deviceCalendarAddress(url: String): DeviceCalendarAddress? {
    if (!url.startsWith("device://")) return null
    val device = url.removePrefix("device://").substringBefore('/')
    val calendarId = url.removePrefix("device://").substringAfter('/', "").toLongOrNull()
    return if (device.isNotEmpty() && calendarId != null && calendarId > 0) DeviceCalendarAddress(device, calendarId) else null
}
