/*
 * Supplies the desktop writer singleton as the default calendar writer.
 */
@file:JvmName("DavDeviceCalendarWriter_desktopKt")

package de.teltedex.caldavmail.domain

fun defaultDavDeviceCalendarWriter(): DavDeviceCalendarWriter { return DesktopDavDeviceCalendarWriter }
