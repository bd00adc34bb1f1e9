/*
 * Returns a lambda that asks for the default calendar event store each time it is invoked.
 */
package de.teltedex.caldavmail.domain

internal fun defaultCalendarEventStoreProvider(): () -> CalendarEventStore = {
    defaultCalendarEventStore()
}
