/*
 * Tells the outbox that queued message id is being edited, then hands the caller's draft to
 * onEdit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.OutgoingMail
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun editQueuedAction(
    onEdit: (MailDraft) -> Unit,
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
    current: OutgoingMail,
) {
    outbox.editQueued(id, account.accountKey())
    // Runs only if editQueued returns, and the draft comes from current, not from the outbox.
    onEdit(current.draft)
}
