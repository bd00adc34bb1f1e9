/*
 * Returns the desktop calendar contents object as the default.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarContents(): DavDeviceCalendarContents = DesktopDavDeviceCalendarContents
