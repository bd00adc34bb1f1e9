/*
 * An echo step yields either the resulting binding or a blocking reason key.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarEchoResult {
    data class Complete(val binding: DavDeviceBinding) : DavDeviceCalendarEchoResult
    data class Blocked(val reasonKey: String) : DavDeviceCalendarEchoResult
}
