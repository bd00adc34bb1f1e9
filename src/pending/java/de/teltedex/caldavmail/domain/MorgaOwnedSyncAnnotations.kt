package de.teltedex.caldavmail.domain

/**
 * Local events must map to a known own calendar id, others get an external inventory id.
 */
fun calendarInventoryCollection(record: StoredCalendarEvent): MorgaOwnedCollection =
    if (record.event.origin == CalendarEventOrigin.MORGA_LOCAL) {
        // Throws IllegalArgumentException when morgaCalendarRecordId returns null for the source
        // id, instead of sending a collection without an id.
        val id = requireNotNull(morgaCalendarRecordId(record.sourceId)) {
            "Unbekannte eigene Kalenderquelle."
        }
        MorgaOwnedCollection(id = id, kind = "calendar", role = "morga")
    } else {
        MorgaOwnedCollection(
            id = externalCalendarInventoryId(record.sourceId),
            kind = "calendar",
            role = "external"
        )
    }
