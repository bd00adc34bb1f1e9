package de.teltedex.caldavmail.domain

/** Ruft `inventory` auf dem Gerät auf und prüft, dass die Revision der erwarteten Providerversion entspricht. */
suspend fun requireDavDeviceCalendarStoredVersion(
    push: DavDeviceCalendarPush,
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
) {
    // Any mismatch, older or newer, rejects the push.
    if (push.contents.inventory(binding).revision != operation.expectedProviderVersion) {
        throw DavDeviceCalendarPushRejected("device.calendar.version_changed")
    }
}
