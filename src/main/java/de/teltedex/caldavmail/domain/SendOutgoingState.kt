package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException

/**
 * Maps one submit attempt to a final outbox state, records it under id, and returns it; only
 * cancellation escapes.
 */
internal suspend fun sendOutgoingState(
    sender: AccountMessageSender,
    account: AccountDraft,
    claimed: OutgoingMail,
    outbox: MailOutbox,
    id: String
): OutgoingMailState {
    val outcome = try {
        sender.submitQueued(account, claimed.draft)
        OutgoingMailState.SENT
    } catch (_: MailNotSubmittedException) {
        OutgoingMailState.QUEUED
    } catch (_: PreparedMailUnreadableException) {
        OutgoingMailState.INVALID
    } catch (_: MailDraftRejectedException) {
        // A rejected calendar handoff is invalid; other mail goes back to drafts.
        if (claimed.draft.remoteMailboxId == "@calendar") {
            OutgoingMailState.INVALID
        } else {
            OutgoingMailState.DRAFT
        }
    } catch (cause: CancellationException) {
        // Leave the interrupted send for review before propagating cancellation.
        outbox.finish(id, OutgoingMailState.REVIEW)
        throw cause
    } catch (_: Throwable) {
        OutgoingMailState.REVIEW
    }
    // The state is recorded before the acceptance hook runs, so a hook failure never loses a SENT
    // result.
    outbox.finish(id, outcome)
    // Calendar handoffs skip the acceptance hook; only ordinary mail triggers it.
    if (outcome == OutgoingMailState.SENT && claimed.draft.remoteMailboxId != "@calendar") {
        try {
            outbox.onMailAccepted(account, claimed.draft)
        } catch (_: Exception) {
            // A failing acceptance hook does not change the send outcome.
        }
    }
    return outcome
}
