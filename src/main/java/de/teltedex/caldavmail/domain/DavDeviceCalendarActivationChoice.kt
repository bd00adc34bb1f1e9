/*
 * Value pairing a device binding with a calendar identity.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceCalendarActivationChoice(
    val binding: DavDeviceBinding,
    val identity: DavDeviceCalendarIdentity,
)
