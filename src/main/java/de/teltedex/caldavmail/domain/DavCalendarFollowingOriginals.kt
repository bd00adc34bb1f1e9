/*
 * Carries the inputs of a following split: binding, generation, previous original, expected remote
 * version, old and new text, new uid, participants, cut and graph. The kept transfer and revision
 * millis default to null.
 */
package de.teltedex.caldavmail.domain

class DavCalendarFollowingOriginals(
    val bindingId: String,
    val generation: Long,
    val previous: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val resourceId: String,
    val oldText: String,
    val newText: String,
    val newUid: String,
    val participants: Set<String>,
    val cut: DavCalendarFollowingCut,
    val graph: DavCalendarFollowingSplitGraph,
    val keptTransfer: DavDeviceCalendarKeptTransfer? = null,
    val revisionEpochMillis: Long? = null
)
