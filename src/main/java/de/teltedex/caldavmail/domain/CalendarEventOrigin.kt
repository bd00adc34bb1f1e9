/*
 * Lists the three origins an event can have.
 */
package de.teltedex.caldavmail.domain

enum class CalendarEventOrigin { CALDAV, MORGA_LOCAL, DEVICE_LOCAL }
