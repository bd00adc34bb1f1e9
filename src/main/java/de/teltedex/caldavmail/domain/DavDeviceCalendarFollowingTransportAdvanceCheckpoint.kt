/*
 * Calls the transport's checkpoint, passing false and then true after id and operation.
 */
package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarFollowingTransport.advanceCheckpoint(id: String, op: DavDeviceOperation) =
    checkpoint(id, op, false, true)
