/*
 * Queues a direction plan, leaves edit mode, then immediately resumes the queued job and passes
 * its result to showResult.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionPlan

internal suspend fun requestDirection(
    controller: DavDeviceCalendarDirectionController,
    plan: DavDeviceCalendarDirectionPlan,
    editing: MutableState<Boolean>,
    onProblems: (List<String>) -> Unit
) {
    val queued = controller.request(plan)
    // This runs only after request returns, so if request throws, editing stays true.
    editing.value = false
    showResult(onProblems, controller.resume(queued.id, queued.generation))
}
