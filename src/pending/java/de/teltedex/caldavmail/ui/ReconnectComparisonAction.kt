/*
 * Runs one suspending pipeline: it prepares a proposal for the binding, loads the kept original
 * document, projects that document and derives the remote frames, then writes two Compose states.
 * No state is written until every earlier step has returned, and comparisonState is set before
 * selectedState.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import de.teltedex.caldavmail.domain.loadDavCalendarKeptOriginal
import de.teltedex.caldavmail.domain.prepareDavDeviceCalendarProjection

/** Prepares a reconnect proposal and publishes the comparison of kept local frames and current remote frames. */
internal class ReconnectComparisonAction(
    private val acceptance: DavDeviceCalendarPresenceAcceptance,
    private val binding: DavDeviceBinding,
    private val resource: String,
    private val originals: CalendarOriginalDocuments,
    private val comparisonState: MutableState<DavDeviceCalendarKeepChoice?>,
    private val selectedState: MutableState<DavCalendarPresenceProposal?>
) {
    suspend fun run() {
        val proposal = acceptance.prepare(binding.id, binding.generation, resource)
        val document = loadDavCalendarKeptOriginal(proposal.binding, proposal.snapshot, originals)
        // The current resource pairs the kept original's text with the snapshot's remote version.
        val current = CalDavResource(resource, proposal.snapshot.remoteVersion, document.text)
        val projection = prepareDavDeviceCalendarProjection(current, originals, document.reference, proposal.snapshot.participants, proposal.snapshot.schemaVersion)
        val remote = davCalendarKeptRemoteFrames(proposal.binding, proposal.native, projection)
        val remoteValues = remote.values.toList()
        val localValues = proposal.snapshot.localFrames.values.map(::decodeDavCalendarKeptFrame)
        // remotePresent decides where the remote frames go: when true they fill the third argument
        // and the fifth is empty, and when false it is the other way round. The fourth argument
        // keeps only remote frames whose keys are absent from the local frames. For example,
        // remote keys a and b with local key a leave only b's frame.
        comparisonState.value = DavDeviceCalendarKeepChoice(
            resource,
            localValues,
            if (proposal.snapshot.remotePresent) remoteValues else emptyList(),
            remote.filterKeys { it !in proposal.snapshot.localFrames }.values.toList(),
            if (proposal.snapshot.remotePresent) emptyList() else remoteValues,
            confirmReconnect(acceptance, proposal)
        )
        selectedState.value = proposal
    }
}
