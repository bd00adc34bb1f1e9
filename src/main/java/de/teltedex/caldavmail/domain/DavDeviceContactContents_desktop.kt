package de.teltedex.caldavmail.domain

/**
 * Desktop builds use the DesktopDavDeviceContactContents object as the contact source.
 */
actual fun defaultDavDeviceContactContents(): DavDeviceContactContents = DesktopDavDeviceContactContents
