/*
 * Finds calendar resources that a connection review has not yet decided on. loadNewResources
 * re-reads the binding, fetches the server inventory and the native calendar inventory, and
 * collects the resource identities and native ids already covered by mappings, keeps and
 * unmapped-retention operations. What remains on each side is published into two Compose states;
 * refreshNewResources only forwards to it.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.davDeviceCalendarMemberIdentity
import de.teltedex.caldavmail.domain.davCalendarUnmappedRetentionPayload
import de.teltedex.caldavmail.domain.davCalendarManagedNativeIds
import de.teltedex.caldavmail.domain.DavDeviceOperationKind
import de.teltedex.caldavmail.domain.DavDeviceBindingChanged
import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun refreshNewResources(
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    source: DavDeviceCalendarSourceReader,
    newRemoteState: MutableState<List<CalDavResource>>,
    newNativeState: MutableState<List<DavDeviceCalendarRow>>,
) {
    loadNewResources(
        bindings = bindings,
        binding = binding,
        source = source,
        newRemoteState = newRemoteState,
        newNativeState = newNativeState,
    )
}

/**
 * Lists what a connection review still has to decide: server resources and native series masters
 * that are neither mapped, kept nor retained apart.
 */
internal suspend fun loadNewResources(
    bindings: EncryptedDavDeviceBindings,
    binding: DavDeviceBinding,
    source: DavDeviceCalendarSourceReader,
    newRemoteState: MutableState<List<CalDavResource>>,
    newNativeState: MutableState<List<DavDeviceCalendarRow>>,
) {
    // Uses the stored binding, not the caller's copy. A missing binding is reported as
    // DavDeviceBindingChanged.
    val current = bindings.get(binding.id) ?: throw DavDeviceBindingChanged()
    // The server inventory is asked for at the stored generation, so it matches the binding just
    // read.
    val remote = source.inventory(current.id, current.generation)
    val inventory = defaultDavDeviceCalendarContents().inventory(current)
    val retained = current.operations
        .filter { it.kind == DavDeviceOperationKind.RETAIN_CALENDAR_UNMAPPED }
        .map { davCalendarUnmappedRetentionPayload(current, it) }
    val collection = current.source.collectionId
    // Every id is turned into a member identity within the source collection, so it compares equal
    // to server hrefs handled the same way. Retained entries with an empty resource id are
    // skipped.
    val known = (
        current.mappings.map { it.resourceId } + current.calendarKeeps.map { it.snapshot.resourceId } +
            retained.map { it.resourceId }.filter(String::isNotEmpty)
        ).mapTo(HashSet()) { davDeviceCalendarMemberIdentity(collection, it) }
    // Native ids held in retained frames count as managed alongside those of the binding itself.
    val managed = davCalendarManagedNativeIds(current) + retained.flatMap { it.nativeFrames.keys }
    // Revalidation runs before any resource is read. If it throws, neither state changes.
    remote.revalidate()
    newRemoteState.value = remote.resources.filter { davDeviceCalendarMemberIdentity(collection, it.href) !in known }
    // Only rows with no original_id are listed. Their ids are compared as strings against the
    // managed set.
    newNativeState.value = inventory.events.filter { it["original_id"].isNullOrEmpty() && it.id.toString() !in managed }
}
