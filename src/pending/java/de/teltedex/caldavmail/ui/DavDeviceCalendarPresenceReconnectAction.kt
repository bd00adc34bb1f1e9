/*
 * Accepts a presence proposal for a calendar and then reconciles it with the server. The kept
 * record's id and generation, plus the snapshot's resource id, feed one of two prepare, stage and
 * run chains: a recreate when the remote resource is absent, or a reconnect update when it is
 * present. A successful run is acknowledged or confirmed on the native side, and any other outcome
 * writes a failure key. Both proposal states are cleared at the end either way.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptNative
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.DavDeviceCalendarPush
import de.teltedex.caldavmail.domain.DavDeviceCalendarPushResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectUpdate
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreate
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreateReview
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal class DavDeviceCalendarPresenceReconnectAction(
    private val acceptance: DavDeviceCalendarPresenceAcceptance,
    private val proposal: DavCalendarPresenceProposal,
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val failureDelegate: MutableState<String?>,
    private val selectedDelegate: MutableState<DavCalendarPresenceProposal?>,
    private val comparisonDelegate: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    suspend operator fun invoke() {
        // The kept record returned here supplies the id and generation for whichever branch runs
        // below.
        val kept = acceptance.confirm(proposal)
        if (!proposal.snapshot.remotePresent) {
            val recreate = DavDeviceCalendarRecreate(bindings, device, source, originals)
            val review = DavDeviceCalendarRecreateReview(bindings, device, source, originals)
            val draft = review.prepare(
                kept.id,
                kept.generation,
                proposal.snapshot.resourceId,
            )
            val recreated = recreate.stage(draft)
            // The last staged operation is the one that is run and checked. last() throws if the
            // staged list is empty.
            val op = recreated.operations.last()
            val result = recreate.runServer(recreated.id, op.id)
            // single throws unless exactly one operation in the result has the same id.
            val confirmed = result.operations.single { it.id == op.id }
            // Only the CONFIRMED state leads to acknowledgeRecreation. Any other state sets the
            // failure key instead.
            if (confirmed.state == DavDeviceOperationState.CONFIRMED) {
                DavDeviceCalendarKeptNative(bindings, device, source, originals)
                    .acknowledgeRecreation(recreated.id, op.id)
            } else {
                failureDelegate.value = "dav_device.pending"
            }
        } else {
            val update = DavDeviceCalendarReconnectUpdate(bindings, device, source, originals)
            val prepared = update.prepare(
                kept.id,
                kept.generation,
                proposal.snapshot.resourceId,
            )
            val staged = update.stage(prepared)
            val op = staged.operations.last()
            val result = DavDeviceCalendarPush(bindings, device, source, originals)
                .resumePrepared(staged.id, op.id)
            // Only an AwaitingNative result is confirmed natively. Every other push result sets
            // the same failure key as the recreate branch.
            if (result is DavDeviceCalendarPushResult.AwaitingNative) {
                DavDeviceCalendarKeptNative(bindings, device, source, originals)
                    .confirm(staged.id, op.id)
            } else {
                failureDelegate.value = "dav_device.pending"
            }
        }
        // Reached on both success and failure, but skipped if any call above throws, which leaves
        // the proposal and comparison states set.
        selectedDelegate.value = null
        comparisonDelegate.value = null
    }
}
