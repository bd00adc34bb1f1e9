/*
 * Supplies the desktop contact writer; every call returns the same
 * DesktopDavDeviceContactNativeWriter instance.
 */
package de.teltedex.caldavmail.domain

fun defaultDavDeviceContactNativeWriter(): DavDeviceContactNativeWriter = DesktopDavDeviceContactNativeWriter
