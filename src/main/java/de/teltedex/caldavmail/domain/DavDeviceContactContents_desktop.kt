/*
 * Supplies the desktop contact reader as the default contents implementation.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceContactContents(): DavDeviceContactContents = DesktopDavDeviceContactContents
