package de.teltedex.caldavmail.domain

/**
 * The desktop build always uses the single shared desktop implementation.
 */
actual fun defaultDavDeviceCalendarContents(): DavDeviceCalendarContents = DesktopDavDeviceCalendarContents
