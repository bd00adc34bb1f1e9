/*
 * Links a provider id with an optional mapping and optional accepted frame.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarKeptMember(
    val providerId: String,
    val common: DavDeviceMapping?,
    val accepted: DavDeviceCalendarKeptFrame?,
)
