/*
 * Defines access to device calendars: permissions, listing, visibility, loading and creating
 * events. Implementations must supply only those members; removal, editing existing events,
 * deletion and grid edits throw by default, so support is added by overriding them.
 */
package de.teltedex.caldavmail.domain

interface DeviceCalendarGateway {
    suspend fun hasPermission(): Boolean
    suspend fun requestPermission(): Boolean
    suspend fun calendars(): List<CalendarCollection>
    suspend fun setVisible(calendar: CalendarCollection, visible: Boolean): Boolean
    /**
     * Both removal steps throw an UNSUPPORTED removal exception unless overridden; reviewRemoval
     * returns the target type that removeCalendar consumes.
     */
    suspend fun reviewRemoval(calendar: CalendarCollection): DeviceCalendarRemovalTarget =
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNSUPPORTED)

    suspend fun removeCalendar(target: DeviceCalendarRemovalTarget): Unit =
        throw DeviceCalendarRemovalException(DeviceCalendarRemovalFailure.UNSUPPORTED)
    suspend fun load(calendar: CalendarCollection, fromEpochMillis: Long, toEpochMillis: Long): List<CalendarEvent>
    /** Lädt Termine zur Veröffentlichung; standardmäßig wie [load]. */
    suspend fun loadForPublication(
        calendar: CalendarCollection,
        from: Long,
        to: Long,
    ): List<CalendarEvent> = load(calendar, from, to)
    suspend fun create(
        calendar: CalendarCollection,
        title: String,
        location: String,
        startEpochMillis: Long,
        endEpochMillis: Long,
    ): CalendarEvent

    /**
     * A blank resourceId marks a new event, so only its title, location, start and end are passed
     * to create and other fields are dropped. Any other resourceId makes error throw
     * IllegalStateException.
     */
    suspend fun save(calendar: CalendarCollection, event: CalendarEvent): CalendarEvent =
        if (event.resourceId.isBlank()) create(
            calendar,
            event.title,
            event.location,
            event.startEpochMillis,
            event.endEpochMillis,
        )
        else error("Das Bearbeiten dieses Android-Termins wird nicht unterstützt.")

    /**
     * Like editGridOccurrence below, this throws IllegalStateException through error unless an
     * implementation overrides it.
     */
    suspend fun delete(calendar: CalendarCollection, event: CalendarEvent):
        Unit = error("Das Löschen dieses Android-Termins wird nicht unterstützt.")

    suspend fun editGridOccurrence(
        calendar: CalendarCollection,
        expected: CalendarEvent,
        proposal: CalendarEvent?,
    ): CalendarEvent = error("Dieser Gerätekalender unterstützt keine Rasterbearbeitung von Serienterminen.")
}
