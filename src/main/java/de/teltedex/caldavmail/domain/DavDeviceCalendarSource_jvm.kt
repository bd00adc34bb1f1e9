/*
 * Wraps the collection and member identity lookups from CalDavResourceScope, turning an
 * IllegalArgumentException into DavDeviceCalendarProjectionUnsupported tagged resource_source, so
 * callers see one kind of failure for a source they cannot handle.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.CalDavResourceScope

fun davDeviceCalendarCollectionIdentity(collectionId: String): String =
    try {
        CalDavResourceScope.collectionIdentity(collectionId)
    } catch (_: IllegalArgumentException) {
        throw DavDeviceCalendarProjectionUnsupported("resource_source")
    }

fun davDeviceCalendarMemberIdentity(collectionId: String, resourceId: String): String =
    try {
        CalDavResourceScope.memberIdentity(collectionId, resourceId)
    } catch (_: IllegalArgumentException) {
        throw DavDeviceCalendarProjectionUnsupported("resource_source")
    }
