/*
 * Delivers a queued calendar reply by resuming it from the outbox. Any failure other than
 * cancellation is reduced to a diagnostic warning, so the launching coroutine does not fail.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.resumePreparedCalendarReply

import java.util.concurrent.CancellationException

internal suspend fun deliverPreparedReply(
    outbox: MailOutbox,
    draft: MailDraft,
    account: AccountDraft,
    sender: AccountMessageSender
) {
    try {
        outbox.resumePreparedCalendarReply(
            draft.id.removePrefix("calendar-reply:"),
            account,
            sender
        )
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Only the exception's class name is recorded, never its message.
        defaultDiagnosticService().warning(
            "invitation.proposal_delivery",
            error::class.simpleName.orEmpty()
        )
    }
}
