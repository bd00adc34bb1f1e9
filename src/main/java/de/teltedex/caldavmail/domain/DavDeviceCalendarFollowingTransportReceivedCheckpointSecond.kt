/*
 * Makes the same call as receivedCheckpointFirst: checkpoint with only id and operation.
 */
package de.teltedex.caldavmail.domain

private suspend fun DavDeviceCalendarFollowingTransport.receivedCheckpointSecond(id: String, op: DavDeviceOperation) =
    checkpoint(id, op)
