/*
 * Exposes readDefaultDavCalendarPrincipal as a function reference on DavDeviceCalendarSync.
 */
package de.teltedex.caldavmail.domain

internal val DavDeviceCalendarSync.resolveDefaultPrincipalOrFailure
    get() = ::readDefaultDavCalendarPrincipal
