/*
 * Resumes direction work for a binding. If permission is refused, it reports a single permission
 * problem key instead.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController

internal suspend fun resumeDirection(
    onPermission: suspend () -> Boolean,
    controller: DavDeviceCalendarDirectionController,
    binding: DavDeviceBinding,
    onProblems: (List<String>) -> Unit
) {
    if (!onPermission()) return onProblems(listOf("dav_device.permission"))
    // Both the id and the generation of the binding are passed to resume.
    showResult(onProblems, controller.resume(binding.id, binding.generation))
}
