/*
 * Submits a counter-proposal for a calendar invitation. It reuses or prepares the reply draft,
 * queues it once in the outbox and reports progress through the Compose states. Delivery itself
 * runs in a coroutine launched in deliveryJobs, so this function returns before sending finishes.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.CalendarEvent
import de.teltedex.caldavmail.domain.CalendarInvitationDetails
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailOutbox
import de.teltedex.caldavmail.domain.defaultMessageSender

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun submitInvitationProposal(
    proposalSender: AccountMessageSender?, account: AccountDraft,
    invitation: CalendarInvitationDetails, occurrence: CalendarEvent,
    start: Long, end: Long, i18n: MorgaI18n, deliveryJobs: CoroutineScope,
    proposalDraftState: MutableState<MailDraft?>, proposalSubmittedState: MutableState<Boolean>,
    proposalFeedbackState: MutableState<String?>, pickingState: MutableState<Boolean>, sendingState: MutableState<Boolean>
) {
    try {
        val sender = proposalSender ?: defaultMessageSender()
        // The prepared draft is cached in proposalDraftState, so a retry after a failure reuses
        // the same draft and its id instead of preparing another one.
        val draft = proposalDraftState.value ?: sender.prepareInvitationProposal(
            account, invitation, occurrence, start, end, ""
        ).also { proposalDraftState.value = it }
        val outbox = defaultMailOutbox()
        outbox.enqueuePreparedCalendarReplyOnce(draft)
        proposalSubmittedState.value = true
        proposalFeedbackState.value = i18n.text("invitation.preview_proposal_queued")
        // Delivery is launched only after the draft is queued and the success text is set, so the
        // outbox already holds the reply when delivery resumes it.
        deliveryJobs.launch { deliverPreparedReply(outbox, draft, account, sender) }
        pickingState.value = false
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        proposalFeedbackState.value = i18n.text("invitation.preview_proposal_failed")
    } finally {
        sendingState.value = false
    }
}
