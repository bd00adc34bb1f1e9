/*
 * Returns the shared DesktopDavDeviceContainers object as the default container access.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceContainers(): DavDeviceContainers = DesktopDavDeviceContainers
