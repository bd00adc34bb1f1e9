/*
 * Selects the desktop configuration object as the default calendar configuration.
 */
package de.teltedex.caldavmail.domain

internal fun defaultDavDeviceCalendarConfiguration(): DavDeviceCalendarConfiguration =
    DesktopDavDeviceCalendarConfiguration
