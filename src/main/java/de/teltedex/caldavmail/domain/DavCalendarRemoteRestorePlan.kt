/*
 * Groups a kept snapshot, targets to create or remove, a projection and reparented keys, empty by
 * default.
 */
package de.teltedex.caldavmail.domain

internal class DavCalendarRemoteRestorePlan(
    val snapshot: DavDeviceCalendarKeptSnapshot,
    val creates: Map<String, String>,
    val removes: Set<String>,
    val projection: DavDeviceCalendarProjection,
    val reparented: Set<String> = emptySet()
)
