/*
 * Names five calendar tables as enum constants.
 */
package de.teltedex.caldavmail.domain

enum class DavCalendarTable {
    CALENDARS,
    EVENTS,
    ATTENDEES,
    REMINDERS,
    PROPERTIES,
}
