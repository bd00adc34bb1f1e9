/*
 * Models the four outcomes of a device calendar push; because the interface is sealed, a when over
 * them can be exhaustive.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarPushResult {
    data object Unchanged : DavDeviceCalendarPushResult

    data class AwaitingNative(
        val binding: DavDeviceBinding,
        val operationId: String
    ) : DavDeviceCalendarPushResult

    data class Blocked(val reasonKey: String) : DavDeviceCalendarPushResult

    /**
     * This is not a data class, so two instances are equal only if they are the same object.
     */
    class ReadyForNative(
        val observation: DavDeviceCalendarKeptObservation
    ) : DavDeviceCalendarPushResult
}
