/*
 * Exception for a changed device calendar version, with a fixed message key.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarWritePreconditionChanged : IllegalStateException("device.calendar.version_changed")
