/*
 * Adapts editProposal to a plain (InvitationProposalInput) -> Unit callback by binding the
 * proposed event and five Compose states once.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.MailDraft

internal class ProposalEditor(
    private val proposed: CalendarEvent,
    private val focusEpochState: MutableState<Long>,
    private val proposalInputState: MutableState<InvitationProposalInput?>,
    private val proposalDraftState: MutableState<MailDraft?>,
    private val proposalSubmittedState: MutableState<Boolean>,
    private val proposalFeedbackState: MutableState<String?>
) : (InvitationProposalInput) -> Unit {
    /**
     * Every call forwards to editProposal with the same bound states, so all edits through one
     * editor update that shared state.
     */
    override fun invoke(input: InvitationProposalInput) {
        editProposal(
            proposed, focusEpochState, proposalInputState, proposalDraftState,
            proposalSubmittedState, proposalFeedbackState, input
        )
    }
}
