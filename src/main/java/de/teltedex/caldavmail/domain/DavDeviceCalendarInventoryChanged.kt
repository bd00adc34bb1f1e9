/*
 * Exception whose message reports that the device calendar changed during a full content capture.
 */
package de.teltedex.caldavmail.domain

internal class DavDeviceCalendarInventoryChanged : IllegalStateException(
    "Der Gerätekalender wurde während der vollständigen Inhaltsaufnahme geändert.",
)
