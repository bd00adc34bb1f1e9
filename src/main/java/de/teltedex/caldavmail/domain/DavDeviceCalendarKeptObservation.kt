package de.teltedex.caldavmail.domain

/**
 * What a kept sync read when it had nothing to send: the server copy of the kept resource, the
 * transfer planned against it and the server snapshot it was checked against, handed on to the
 * device side.
 */
data class DavDeviceCalendarKeptObservation(
    val binding: DavDeviceBinding,
    val requestId: String,
    val inventory: DavDeviceCalendarInventory,
    val desired: CalDavResource,
    val mappingReference: CalendarOriginalReference,
    val transfer: DavDeviceCalendarKeptTransfer,
    val nativePreflight: DavDeviceCalendarKeptServer,
)
