/*
 * Checks permission, then queues a retry for the binding's generation and resumes the queued item,
 * reporting problems through the callback.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

/** Retries the direction change for the binding's current generation and resumes it. */
suspend fun retryDavDeviceCalendarDirection(
    onPermission: suspend () -> Boolean,
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    onProblems: (List<String>) -> Unit,
) {
    if (!onPermission()) {
        onProblems(listOf("dav_device.permission")); return
    }
    val queued = controller.retry(binding.id, binding.generation)
    // Resumes with the id and generation the retry returned, not the binding's own.
    val result = controller.resume(queued.id, queued.generation)
    showResult(onProblems, result)
}
