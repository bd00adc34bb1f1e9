/*
 * Replays a saved pending-import restore proposal for the device: it stages the proposal, runs
 * that stage up to the saved operation's id, and records a failure key if the run returns false.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun restorePendingImport(
  bindings: EncryptedDavDeviceBindings,
  device: String,
  originals: CalendarOriginalDocuments,
  saved: DavCalendarPendingImportRestoreProposal,
  failureState: MutableState<String?>,
  restoreState: MutableState<DavCalendarPendingImportRestoreProposal?>,
  comparisonState: MutableState<DavDeviceCalendarKeepChoice?>,
): Unit {
  val restorer = DavDeviceCalendarPendingImportRestore(bindings, device, originals)
  val staged = restorer.stage(saved)
  if (!restorer.run(staged.id, saved.operation.id)) failureState.value = "dav_device.pending"
  // Restore and comparison proposals are cleared after failure as well as success.
  restoreState.value = null
  comparisonState.value = null
}
