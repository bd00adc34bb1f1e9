/*
 * Compares one mapped event's current provider row with its native baseline, keeping per-field and
 * per-child-table change flags.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarEventReview internal constructor(
    val mapping: DavDeviceMapping,
    val baseline: DavDeviceCalendarNativeBaseline,
    val current: DavDeviceCalendarRow?,
    val changedFields: Set<String>,
    val attendeesChanged: Boolean,
    val remindersChanged: Boolean,
    val propertiesChanged: Boolean,
    val trackingOnly: Boolean,
    val legacyBaselineReconstructed: Boolean,
) {
    /**
     * A missing row or a deleted value of "1" counts as a change on its own.
     */
    val deleted: Boolean get() = current == null || current["deleted"] == "1"
    val hasChanges: Boolean
        get() = deleted ||
            changedFields.isNotEmpty() ||
            attendeesChanged ||
            remindersChanged ||
            propertiesChanged
}
