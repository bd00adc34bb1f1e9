/*
 * Sorts calendar resources by the member identity derived from the bound source's collection id
 * and each resource's href.
 */
package de.teltedex.caldavmail.domain

private class DavDeviceCalendarResourceOrder(
    private val binding: DavDeviceBinding,
) : Comparator<CalDavResource> {
    override fun compare(a: CalDavResource, b: CalDavResource): Int =
        compareValues(
            davDeviceCalendarMemberIdentity(binding.source.collectionId, a.href),
            davDeviceCalendarMemberIdentity(binding.source.collectionId, b.href),
        )
}
