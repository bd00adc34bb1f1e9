/*
 * Exposes sourceCheckpoint under another name, passing both arguments unchanged.
 */
package de.teltedex.caldavmail.domain

suspend fun DavDeviceCalendarDirectionController.sourceCheckpointExecutor(
    binding: DavDeviceBinding,
    operation: DavDeviceOperation
) = sourceCheckpoint(binding, operation)
