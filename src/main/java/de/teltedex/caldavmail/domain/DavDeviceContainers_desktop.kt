package de.teltedex.caldavmail.domain

/**
 * Desktop always uses the single shared DesktopDavDeviceContainers object.
 */
actual fun defaultDavDeviceContainers(): DavDeviceContainers = DesktopDavDeviceContainers
