/*
 * Suspending contract to apply a calendar batch or inspect an operation's projection; both may
 * return null.
 */
package de.teltedex.caldavmail.domain

interface DavDeviceCalendarWriter {
    suspend fun apply(batch: DavDeviceCalendarBatch): DavDeviceCalendarWrittenResource?
    suspend fun inspect(binding: DavDeviceBinding, operation: DavDeviceOperation, projection: DavDeviceCalendarProjection): DavDeviceCalendarWrittenResource?
}
