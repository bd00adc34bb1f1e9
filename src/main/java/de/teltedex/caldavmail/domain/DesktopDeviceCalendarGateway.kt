/*
 * Device calendar gateway for Windows that acts in two ways: queries answer as if there were no
 * permission and no calendars, while any attempt to create, save or delete an event throws
 * IllegalStateException. Callers that check hasPermission or calendars first see an empty,
 * read-only view and never reach the throwing writers.
 */
package de.teltedex.caldavmail.domain

internal object DesktopDeviceCalendarGateway : DeviceCalendarGateway {
    override suspend fun hasPermission(): Boolean = false

    override suspend fun requestPermission(): Boolean = false

    override suspend fun calendars(): List<CalendarCollection> = emptyList()

    /**
     * Returns false for every calendar, signalling that visibility could not be changed.
     */
    override suspend fun setVisible(calendar: CalendarCollection, visible: Boolean): Boolean = false

    override suspend fun load(
        calendar: CalendarCollection,
        fromEpochMillis: Long,
        toEpochMillis: Long
    ): List<CalendarEvent> = emptyList()

    override suspend fun create(
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long
    ): CalendarEvent = error("Lokale Gerätekalender stehen unter Windows nicht zur Verfügung.")

    override suspend fun save(
        calendar: CalendarCollection,
        event: CalendarEvent
    ): CalendarEvent = error("Lokale Gerätekalender stehen unter Windows nicht zur Verfügung.")

    override suspend fun delete(
        calendar: CalendarCollection,
        event: CalendarEvent
    ) = error("Lokale Gerätekalender stehen unter Windows nicht zur Verfügung.")
}
