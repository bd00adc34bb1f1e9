/*
 * Passes a binding and operation straight to validateDeleteSource before deletion.
 */
package de.teltedex.caldavmail.domain

internal suspend fun DavDeviceCalendarSync.checkDeletionSource(binding: DavDeviceBinding, operation: DavDeviceOperation) {
    validateDeleteSource(binding, operation)
}
