/*
 * After a permission check, either aborts unstarted direction work or queues a rollback and
 * resumes it.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

internal suspend fun rollbackDirection(
    onPermission: suspend () -> Boolean,
    onProblems: (List<String>) -> Unit,
    kind: String,
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding
) {
    if (!onPermission()) return onProblems(listOf("dav_device.permission"))
    // Only the exact string "abort" takes this branch. Any other kind queues a rollback.
    if (kind == "abort") {
        controller.abortUnstarted(binding.id, binding.generation)
        // After an abort, an empty problem list is reported directly, without calling showResult.
        onProblems(emptyList())
    } else {
        val queued = controller.requestRollback(binding.id, binding.generation)
        // Resume uses the id and generation of the queued rollback, not those of the binding.
        showResult(onProblems, controller.resume(queued.id, queued.generation))
    }
}
