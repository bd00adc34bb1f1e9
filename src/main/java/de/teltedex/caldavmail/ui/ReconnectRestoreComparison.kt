/*
 * Builds a keep-choice comparison for a pending import restore and publishes it through two
 * Compose states. Invoking it prepares a restore proposal for the binding and operation. It then
 * loads the write projection from the proposal's operation and pairs the proposal's local frames
 * with remote frames derived from the proposal binding's inventory. The proposal is published
 * before the comparison. The comparison's accept callback is a MissingRestoreAction, so accepting
 * from the comparison alone throws.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPendingImportRestoreProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.DavDeviceOperation
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.loadDavDeviceCalendarWriteProjection

private class ReconnectRestoreComparison(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val originals: CalendarOriginalDocuments,
    private val binding: DavDeviceBinding,
    private val op: DavDeviceOperation,
    private val restoreState: MutableState<DavCalendarPendingImportRestoreProposal?>,
    private val comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    suspend operator fun invoke() {
        val pendingRestore = DavDeviceCalendarPendingImportRestore(
            bindings = bindings,
            storageRealm = device,
            originals = originals,
        )
        // prepare takes only the binding and operation ids. The returned proposal carries its own
        // binding and operation, which the later steps use instead of the constructor's.
        val proposal = pendingRestore.prepare(binding.id, op.id)
        val operation = proposal.operation
        val projection = loadDavDeviceCalendarWriteProjection(operation, originals)
        val contents = defaultDavDeviceCalendarContents()
        val inventory = contents.inventory(proposal.binding)
        restoreState.value = proposal
        comparison.value = DavDeviceCalendarKeepChoice(
            resourceId = projection.resourceId,
            local = proposal.local,
            remote = davCalendarKeptRemoteFrames(
                binding = proposal.binding,
                inventory = inventory,
                projection = projection,
            ).values.toList(),
            accept = MissingRestoreAction(),
        )
    }
}
