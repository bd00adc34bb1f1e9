package de.teltedex.caldavmail.domain

/**
 * Bundles one edit to a device calendar resource. The three native maps default to empty, so a
 * plain text update carries no frames, removals or participation edits unless the caller supplies
 * them.
 */
internal class DavDeviceCalendarOriginalUpdate(
    val source: DavDeviceSource,
    val bindingId: String,
    val generation: Long,
    val resourceId: String,
    val previous: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val text: String,
    val nativeFields: Map<String, Set<String>>,
    val nativeFrames: Map<String, String> = emptyMap(),
    val nativeRemovals: Map<String, DavCalendarOccurrenceRemoval> = emptyMap(),
    val participationEdits: Map<String, DavCalendarParticipationEdit> = emptyMap(),
)
