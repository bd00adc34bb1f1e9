/*
 * Calls the transport's checkpoint with just the id and operation.
 */
package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarFollowingTransport.receivedCheckpointFirst(id: String, op: DavDeviceOperation) =
    checkpoint(id, op)
