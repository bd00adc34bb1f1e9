/*
 * Carries out a reviewed unmapped-retention proposal for a device binding, then refreshes the
 * lists of new remote and native calendars. A proposal with a non-empty resource id goes through a
 * staged reconnect import, and one without goes through calendar creation with the default
 * contents, writer and principal reader. In either case a failed step only records a failure key,
 * and the proposal and comparison states are cleared and the reload runs regardless.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarCreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectImport
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarWriter
import de.teltedex.caldavmail.domain.readDefaultDavCalendarPrincipal

internal suspend fun reconnectAndLoad(
  separate: DavCalendarUnmappedRetentionProposal,
  bindings: EncryptedDavDeviceBindings,
  device: String,
  source: DavDeviceCalendarSourceReader,
  originals: CalendarOriginalDocuments,
  failureState: MutableState<String?>,
  unmappedState: MutableState<DavCalendarUnmappedRetentionProposal?>,
  comparisonState: MutableState<DavDeviceCalendarKeepChoice?>,
  binding: DavDeviceBinding,
  newRemoteState: MutableState<List<CalDavResource>>,
  newNativeState: MutableState<List<DavDeviceCalendarRow>>,
): Unit {
  // A known remote resource is imported; otherwise a new calendar is created.
  if (separate.payload.resourceId.isNotEmpty()) {
    val importer = DavDeviceCalendarReconnectImport(bindings, device, source, originals)
    val staged = importer.stage(separate)
    // The run gets the staged id and the id of the final staged operation; last() throws if the
    // staged operations list is empty.
    if (!importer.run(staged.id, staged.operations.last().id)) {
      failureState.value = "dav_device.pending"
    }
  } else {
    val create =
      DavDeviceCalendarCreate(
        bindings,
        device,
        source,
        originals,
        defaultDavDeviceCalendarContents(),
        defaultDavDeviceCalendarWriter(),
        ::readDefaultDavCalendarPrincipal,
      )
    if (!create.createReviewed(separate)) failureState.value = "dav_device.pending"
  }
  // Both states are cleared whether or not the step succeeded.
  unmappedState.value = null
  comparisonState.value = null
  loadNewResources(bindings, binding, source, newRemoteState, newNativeState)
}
