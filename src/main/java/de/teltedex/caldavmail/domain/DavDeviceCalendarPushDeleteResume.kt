package de.teltedex.caldavmail.domain

/** Startet oder setzt den Löschvorgang fort. */
suspend fun resumeDavDeviceCalendarPushDelete(
    delete: DavDeviceCalendarPushDelete,
    id: String,
    opId: String,
): DavDeviceCalendarPushDeleteResult = delete.start(id, opId)
