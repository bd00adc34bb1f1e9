/*
 * Decides whether a confirmed kept calendar resource is still unchanged on the device and on the
 * DAV server. reviewDavCalendarKeptPresence first checks the request against the binding and the
 * remote inventory. It then loads the accepted original through loadDavCalendarKeptOriginal and
 * finds the current remote resource by member identity. The remote verdict compares the resource's
 * presence, etag identity and text with the snapshot, the local verdict comes from
 * davCalendarKeptResourceSettled, and both are returned together.
 */
package de.teltedex.caldavmail.domain

internal suspend fun loadDavCalendarKeptOriginal(
    binding: DavDeviceBinding,
    snapshot: DavDeviceCalendarKeptSnapshot,
    originals: CalendarOriginalDocuments
): CalendarOriginalDocument {
    // Each mapping for this resource must carry an original or requireNotNull throws; distinct
    // makes repeated mappings to one original count once.
    val mappedOriginals = binding.mappings
        .filter { it.resourceId == snapshot.resourceId }
        .map { requireNotNull(it.original) }
        .distinct()
    require(
        mappedOriginals.isNotEmpty() &&
            mappedOriginals.all {
                it.id == snapshot.remoteOriginal.id &&
                    it.interpretationTimeZone ==
                    snapshot.remoteOriginal.interpretationTimeZone
            }
    )
    val accepted = originals.load(snapshot.remoteOriginal)
    // Only the sets of component UIDs are compared, so order and repeated UIDs do not matter.
    require(
        accepted.components.map { it.uid }.toSet() ==
            originals.load(mappedOriginals.first()).components.map { it.uid }.toSet()
    )
    return accepted
}

internal suspend fun reviewDavCalendarKeptPresence(
    binding: DavDeviceBinding,
    request: DavDeviceCalendarKeptRequest,
    inventory: DavDeviceCalendarInventory,
    remote: DavDeviceCalendarSourceInventory,
    originals: CalendarOriginalDocuments
): DavCalendarKeptPresence {
    require(
        request in binding.calendarKeeps &&
            request.state == DavDeviceOperationState.CONFIRMED &&
            request.snapshot.hasPresenceMetadata &&
            remote.source == binding.source &&
            remote.generation == binding.generation
    )
    request.validate(binding)
    val snapshot = request.snapshot
    val accepted = loadDavCalendarKeptOriginal(binding, snapshot, originals)
    val identity = davDeviceCalendarMemberIdentity(
        binding.source.collectionId,
        snapshot.resourceId
    )
    // singleOrNull gives null both when nothing matches and when several resources match, so
    // duplicates count as absent.
    val current = remote.resources.singleOrNull {
        davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == identity
    }
    // A snapshot recorded as absent stays unchanged only while no resource exists. A present one
    // also needs an equal etag identity and identical iCalendar text.
    val remoteUnchanged = if (!snapshot.remotePresent) {
        current == null
    } else current != null &&
        calendarMailEtagIdentity(current.etag) ==
        calendarMailEtagIdentity(snapshot.remoteVersion) &&
        current.icalendar == accepted.text
    val localUnchanged = davCalendarKeptResourceSettled(binding, request, inventory)
    remote.revalidate()
    return DavCalendarKeptPresence(localUnchanged, remoteUnchanged)
}
