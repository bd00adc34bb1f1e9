package de.teltedex.caldavmail.ui

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * User-initiated calendar replies for mail invitations.
 *
 * An invitation is blocked while its reply is in flight; prompts and feedback
 * are kept per mailbox.
 */
internal class MailInvitationReplies internal constructor(private val scope: CoroutineScope) {
    private val pending = mutableStateMapOf<InvitationReplyKey, Unit>()
    /**
     * A list rather than a map: a mailbox can hold several prompts, shown oldest first.
     */
    private val prompts = mutableStateListOf<Pair<MailReaderKey, InvitationReplyPrompt>>()
    private val feedback = mutableStateMapOf<MailReaderKey, String>()

    fun isPending(key: InvitationReplyKey): Boolean = pending.containsKey(key)

    /**
     * Sends the reply — unless one is already in flight. The request blocks the
     * invitation until it resolves, so a second trigger for the same invitation
     * cannot apply both replies; the reading surface it is launched from also
     * closes.
     */
    fun start(key: InvitationReplyKey, leaveReader: () -> Unit, respond: suspend CoroutineScope.() -> Unit): Boolean {
        // Checking and marking happen in one call, so a repeated trigger returns false and
        // launches nothing.
        if (pending.containsKey(key)) return false
        // Marked before leaving the reader and before launching, so the invitation already reads
        // as pending when the surface closes.
        pending[key] = Unit
        leaveReader()
        scope.launch {
            try {
                respond()
            } finally {
                // Runs on failure or cancellation too, so a failed reply never leaves the
                // invitation blocked.
                pending.remove(key)
            }
        }
        return true
    }

    fun offerPrompt(mailbox: MailReaderKey, prompt: InvitationReplyPrompt) {
        prompts.add(mailbox to prompt)
    }

    /** The earliest prompt offered for the mailbox, if any. */
    fun nextPrompt(mailbox: MailReaderKey): InvitationReplyPrompt? =
        prompts.firstOrNull { it.first == mailbox }?.second

    fun dismissPrompt(mailbox: MailReaderKey, prompt: InvitationReplyPrompt) {
        // Removes only the first pair equal to this mailbox and prompt; an identical prompt
        // offered twice stays once.
        prompts.remove(mailbox to prompt)
    }

    fun report(mailbox: MailReaderKey, message: String) {
        // A newer report replaces any unshown one for the mailbox.
        feedback[mailbox] = message
    }

    fun feedbackFor(mailbox: MailReaderKey): String? = feedback[mailbox]

    /** Clears the report once shown, unless a newer one already replaced it. */
    fun clearFeedback(mailbox: MailReaderKey, message: String) {
        // Compared by content, so an equal newer message is cleared as well.
        if (feedback[mailbox] == message) feedback.remove(mailbox)
    }
}
