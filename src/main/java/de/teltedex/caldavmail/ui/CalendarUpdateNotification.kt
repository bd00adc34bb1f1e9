package de.teltedex.caldavmail.ui

/**
 * Which event updates trigger a notification.
 */
private enum class CalendarUpdateNotification {
    NONE,
    ALL,
    CHANGED,
}
