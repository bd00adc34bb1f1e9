/*
 * Aborts a calendar direction change that has not started, keyed by the binding's id and
 * generation, then resets the opened flag and clears the reconnect plan held in Compose state.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarDirectionController
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectPlan

internal suspend fun abortUnstartedDirection(
  directionController: DavDeviceCalendarDirectionController,
  binding: DavDeviceBinding,
  openedState: MutableState<Boolean>,
  planState: MutableState<DavDeviceCalendarReconnectPlan?>,
): Unit {
  directionController.abortUnstarted(binding.id, binding.generation)
  setOpened(openedState, false)
  setPlan(planState, null)
}
