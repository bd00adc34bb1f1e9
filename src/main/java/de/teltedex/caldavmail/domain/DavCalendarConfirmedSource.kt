/*
 * Bundles an operation, resource id, original reference, remote version, participant addresses and
 * schema version; visible only inside the module.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarConfirmedSource(
    val operation: DavDeviceOperation,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val remoteVersion: String,
    val participantAddresses: Set<String>,
    val schemaVersion: Int
)
