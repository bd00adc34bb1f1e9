/*
 * Lists three calendar update notification modes: none, all or changed.
 */
package de.teltedex.caldavmail.ui

internal enum class CalendarUpdateNotification {
    NONE,
    ALL,
    CHANGED,
}
