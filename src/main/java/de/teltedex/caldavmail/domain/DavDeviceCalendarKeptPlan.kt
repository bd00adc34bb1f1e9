/*
 * Holds a kept-calendar plan's action, per-key native, remote and conflicting field sets, and
 * version markers; the unit views map each key's field names through davCalendarKeptUnit.
 */
package de.teltedex.caldavmail.domain

class DavDeviceCalendarKeptPlan(
    val action: DavDeviceCalendarKeptAction,
    val nativeFields: Map<String, Set<String>>,
    val remoteFields: Map<String, Set<String>>,
    val conflicts: Map<String, Set<String>>,
    val remoteOriginal: CalendarOriginalReference,
    val expectedRemoteVersion: String,
    val providerInventoryVersion: String,
    val directionBlocked: Boolean,
    val nativeProviderIds: Map<String, String>,
) {
    /**
     * This is a getter without a backing field, so the mapping is rebuilt on every read.
     */
    val nativeUnits get() = nativeFields.mapValues { (_, fields) -> fields.map(::davCalendarKeptUnit).toSet() }
    val remoteUnits get() = remoteFields.mapValues { (_, fields) -> fields.map(::davCalendarKeptUnit).toSet() }
}
