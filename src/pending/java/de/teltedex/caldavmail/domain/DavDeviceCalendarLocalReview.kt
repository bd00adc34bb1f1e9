package de.teltedex.caldavmail.domain

/**
 * Local edit state for one calendar resource of a binding; events and unmapped rows are checked
 * together to decide deletion or push.
 */
class DavDeviceCalendarLocalReview(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val original: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val directionAllowsPush: Boolean,
    val events: List<DavDeviceCalendarEventReview>,
    val unmappedRows: List<DavDeviceCalendarRow>
) {
    // Deleted when every event is deleted, or when the single master event (no original_id)
    // is deleted and no surviving event carries changes.
    val resourceDeleted: Boolean get() = events.isNotEmpty() && unmappedRows.isEmpty() &&
        (events.all(DavDeviceCalendarEventReview::deleted) ||
            events.singleOrNull { it.baseline.event["original_id"].isNullOrBlank() }
                ?.takeIf(DavDeviceCalendarEventReview::deleted)
                ?.let { _ -> events.all { it.deleted || !it.hasChanges } } == true)
    /**
     * Any unmapped row counts as a change, even when no event has changes.
     */
    val hasChanges: Boolean get() = events.any(DavDeviceCalendarEventReview::hasChanges) || unmappedRows.isNotEmpty()
}
