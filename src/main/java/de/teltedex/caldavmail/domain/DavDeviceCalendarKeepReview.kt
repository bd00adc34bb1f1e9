/*
 * A review reads the binding, the server inventory and the device inventory once, then walks the
 * distinct mapped resources. For each changed resource it captures a checkpoint of both sides. It
 * offers a choice whose callback stages the kept request from that same checkpoint. The server
 * inventory is revalidated after the loop, before the result is returned.
 */
package de.teltedex.caldavmail.domain

import kotlinx.coroutines.CancellationException

/**
 * Compares the mapped resources of an active binding whose device copy changed and offers each as
 * a keep choice; confirming a choice stages a kept request for that resource. Resources that
 * cannot be compared are reported as problems instead.
 */
class DavDeviceCalendarKeepReview(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val contents: DavDeviceCalendarContents = defaultDavDeviceCalendarContents(),
) {
    private val requests = DavDeviceCalendarKeptRequests(bindings, device, originals)

    suspend fun review(bindingId: String, generation: Long): DavDeviceCalendarKeepReviewResult {
        val binding = bindings.get(bindingId) ?: throw DavDeviceBindingChanged()
        // The binding must be this device's calendar binding at the generation the caller saw.
        require(binding.source.deviceKey == device && binding.source.kind == DavDeviceKind.CALENDAR &&
            binding.generation == generation)
        val remote = source.inventory(bindingId, generation)
        val inventory = contents.inventory(binding)
        val choices = mutableListOf<DavDeviceCalendarKeepChoice>()
        val problems = mutableListOf<DavDeviceCalendarSyncProblem>()
        // A resource already kept is handled through its request, not offered a second time.
        for (resourceId in binding.mappings.map { it.resourceId }.distinct()) {
            if (binding.keepsCalendarResource(resourceId)) continue
            try {
                val local = de.teltedex.caldavmail.domain.review(binding, inventory, resourceId, originals)
                // Resources without device-side changes offer no choice.
                if (!local.hasChanges) continue
                val identity = davDeviceCalendarMemberIdentity(binding.source.collectionId, resourceId)
                // Members are compared by identity, not by raw href. singleOrNull returns null for
                // no match and for several matches, and both cases take the remote_removed path.
                val current = remote.resources.singleOrNull {
                    davDeviceCalendarMemberIdentity(binding.source.collectionId, it.href) == identity
                } ?: unavailable("remote_removed")
                val resource = CalDavResource(resourceId, current.etag, current.icalendar)
                val checkpoint = DavDeviceCalendarKeptCheckpoint.capture(
                    binding, inventory, resource, local.original, originals,
                )
                choices += DavDeviceCalendarKeepChoice(
                    resourceId = resourceId,
                    local = checkpoint.localPreview(),
                    remote = checkpoint.remotePreview(),
                    missingLocal = checkpoint.missingLocalPreview(),
                    missingRemote = checkpoint.missingRemotePreview(),
                ) {
                    // Staging runs only once the user confirms. It uses the checkpoint, inventory
                    // and original captured here, so it acts on what the preview showed.
                    requests.stage(binding, checkpoint, inventory, resource, local.original)
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so that the coroutine stops instead of the cancellation
                // being recorded as a problem.
                throw cause
            } catch (cause: DavDeviceCalendarKeptChangesUnavailable) {
                // Only this resource becomes a problem, and the loop goes on with the next one.
                problems += DavDeviceCalendarSyncProblem(cause.message.orEmpty(), resourceId)
            }
        }
        // This runs after every choice is built, so the whole review rests on a single server
        // read.
        remote.revalidate()
        return DavDeviceCalendarKeepReviewResult(choices, problems)
    }
}
