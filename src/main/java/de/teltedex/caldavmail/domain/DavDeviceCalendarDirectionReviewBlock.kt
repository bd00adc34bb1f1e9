/*
 * Builds a suspend check that re-reads device and remote calendar state on the Default dispatcher
 * and throws DavDeviceCalendarDirectionReviewChanged on the first difference from the reviewed
 * snapshot. It compares container support and device key, calendar permission, the owned
 * calendar's provider, the principal URL, the mailbox set and both inventory revisions. The native
 * revision is read twice, before and after the remote reads.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-reads the device and remote calendar state and throws
 * [DavDeviceCalendarDirectionReviewChanged] if anything differs from the reviewed snapshot.
 */
internal fun DavDeviceCalendarDirectionReview.reviewBlock(
    binding: DavDeviceBinding,
    identity: DavDeviceCalendarIdentity,
    remote: DavDeviceCalendarSourceInventory,
    native: DavDeviceCalendarInventory,
    id: String,
    generation: Long,
    requested: DavDeviceDirection,
): suspend () -> Unit = {
    withContext(Dispatchers.Default) {
        current(binding)
        identity.revalidate()
        remote.revalidate()
        // The container must still be supported and keyed to the same device that was reviewed.
        if (!containers.supported || containers.deviceKey != deviceKey) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        if (!containers.hasPermission(DavDeviceKind.CALENDAR)) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val owned = containers.inspect(binding)
        if (!owned.ready || owned.provider != binding.provider) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val inventory = contents.inventory(binding)
        if (inventory.revision != native.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        val fresh = source.identity(id, generation, principalReader)
        if (
            !fresh.permits(requested) ||
            fresh.principal.principalUrl != identity.principal.principalUrl
        ) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        // Mailboxes are compared as lowercased sets, so case and order are ignored: "A@x" matches
        // "a@x".
        val freshMailboxes = fresh.mailboxAddresses
            .map { it.lowercase() }
            .toSet()
        val identityMailboxes = identity.mailboxAddresses
            .map { it.lowercase() }
            .toSet()
        if (freshMailboxes != identityMailboxes) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        // The fresh remote revision must equal the reviewed remote inventory's revision.
        val latest = source.inventory(id, generation)
        if (latest.revision != remote.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
        fresh.revalidate()
        latest.revalidate()
        current(binding)
        // The native revision is read again after the remote calls, so a device change made while
        // they ran still fails the check.
        val last = contents.inventory(binding)
        if (last.revision != native.revision) {
            throw DavDeviceCalendarDirectionReviewChanged()
        }
    }
}
