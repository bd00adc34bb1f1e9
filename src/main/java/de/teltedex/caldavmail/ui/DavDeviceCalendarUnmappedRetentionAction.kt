/*
 * Confirms a keep choice for a calendar, clears the unmapped-retention proposal and the comparison
 * choice held in Compose state, then runs loadNewResources with the bindings, binding and source
 * so it can fill the new remote and native resource lists. All inputs come in through the
 * constructor, and invoke takes no arguments.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalDavResource
import de.teltedex.caldavmail.domain.DavCalendarUnmappedRetentionProposal
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarRow
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal class DavDeviceCalendarUnmappedRetentionAction(
    private val choice: DavDeviceCalendarKeepChoice,
    private val unmappedDelegate: MutableState<DavCalendarUnmappedRetentionProposal?>,
    private val comparisonDelegate: MutableState<DavDeviceCalendarKeepChoice?>,
    private val bindings: EncryptedDavDeviceBindings,
    private val binding: DavDeviceBinding,
    private val source: DavDeviceCalendarSourceReader,
    private val newRemoteDelegate: MutableState<List<CalDavResource>>,
    private val newNativeDelegate: MutableState<List<DavDeviceCalendarRow>>,
) {
    /**
     * The steps run in this order. If confirm throws, both proposal states stay set and nothing is
     * reloaded. The states are cleared before the suspending load starts.
     */
    suspend operator fun invoke() {
        choice.confirm()
        unmappedDelegate.value = null
        comparisonDelegate.value = null
        loadNewResources(
            bindings,
            binding,
            source,
            newRemoteDelegate,
            newNativeDelegate,
        )
    }
}
