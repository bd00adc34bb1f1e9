/*
 * Three outcomes of resolving a device calendar: not managed, unverified, or verified with its
 * binding and names.
 */
package de.teltedex.caldavmail.domain

sealed interface DavDeviceCalendarLocalLink {
    data object NotManaged : DavDeviceCalendarLocalLink
    data object Unverified : DavDeviceCalendarLocalLink
    class Verified(
        val binding: DavDeviceBinding,
        val calendarName: String,
        val accountName: String?,
    ) : DavDeviceCalendarLocalLink
}
