package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.DavCalendarPresenceProposal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeepChoice
import de.teltedex.caldavmail.domain.DavDeviceCalendarPresenceAcceptance

/**
 * Restores the remote side of a proposal, then clears the selected proposal and the
 * comparison.
 *
 * If restoring fails or is cancelled, both are left untouched.
 */
internal suspend fun restorePresenceAcceptance(
    acceptance: DavDeviceCalendarPresenceAcceptance,
    proposal: DavCalendarPresenceProposal,
    selected: MutableState<DavCalendarPresenceProposal?>,
    comparison: MutableState<DavDeviceCalendarKeepChoice?>,
) {
    // Must finish before clearing; if it throws or the coroutine is cancelled, the lines below
    // never run and the user still sees the proposal.
    acceptance.restoreRemote(proposal)
    // Both states are cleared together so the comparison never outlives the proposal it belongs
    // to.
    selected.value = null
    comparison.value = null
}
