/*
 * Builds a keep-choice comparison for retaining an unmapped calendar resource after a reconnect
 * and publishes it through two Compose states. Invoking it prepares a retention proposal and
 * decodes the payload's native frames as the local side. Only when the payload references an
 * original document does it reproject that document to obtain remote frames. The proposal is
 * stored before the comparison, whose accept callback is a ReconnectRetentionAction built from the
 * same dependencies and proposal.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.DavDeviceCalendarUnmappedRetention
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings
import de.teltedex.caldavmail.domain.decodeDavCalendarKeptFrame
import de.teltedex.caldavmail.domain.davCalendarKeptRemoteFrames
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.prepareDavDeviceCalendarProjection

private class ReconnectRetentionComparison(
    private val bindings: EncryptedDavDeviceBindings,
    private val device: String,
    private val source: DavDeviceCalendarSourceReader,
    private val originals: CalendarOriginalDocuments,
    private val binding: DavDeviceBinding,
    private val resourceId: String,
    private val masterId: String,
    private val unmapped: MutableState<DavCalendarUnmappedRetentionProposal?>,
    private val comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    suspend operator fun invoke() {
        val retention = DavDeviceCalendarUnmappedRetention(
            bindings = bindings,
            storageRealm = device,
            source = source,
            originals = originals,
        )
        // The binding's generation is passed along with its id and the resource and master ids.
        // The returned proposal's binding, not the constructor's, feeds the inventory below.
        val proposal = retention.prepare(binding.id, binding.generation, resourceId, masterId)
        val contents = defaultDavDeviceCalendarContents()
        val inventory = contents.inventory(proposal.binding)
        val payload = proposal.payload
        val local = payload.nativeFrames.values.map(::decodeDavCalendarKeptFrame)
        // With no original, the remote side is an empty list. Otherwise a CalDavResource is
        // rebuilt from the stored document text and the payload's remote version, then projected
        // with the payload participants as own addresses.
        val remote = payload.original?.let { original ->
            val document = originals.load(original)
            val resource = CalDavResource(resourceId, payload.remoteVersion, document.text)
            val projection = prepareDavDeviceCalendarProjection(
                resource = resource,
                originals = originals,
                reference = original,
                ownAddresses = payload.participants,
            )
            davCalendarKeptRemoteFrames(proposal.binding, inventory, projection).values.toList()
        }.orEmpty()
        unmapped.value = proposal
        comparison.value = DavDeviceCalendarKeepChoice(
            resourceId = resourceId,
            local = local,
            remote = remote,
            accept = ReconnectRetentionAction(
                bindings = bindings,
                device = device,
                source = source,
                originals = originals,
                proposal = proposal,
            ),
        )
    }
}
