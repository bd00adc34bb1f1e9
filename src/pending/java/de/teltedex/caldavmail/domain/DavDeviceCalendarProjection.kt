package de.teltedex.caldavmail.domain

/**
 * schemaVersion defaults to 2 when a projection is built without one.
 */
data class DavDeviceCalendarProjection(
    val resourceId: String,
    val remoteVersion: String,
    val original: CalendarOriginalReference,
    val participantAddresses: Set<String>,
    val events: List<DavDeviceProjectedCalendarEvent>,
    val schemaVersion: Int = 2
)
