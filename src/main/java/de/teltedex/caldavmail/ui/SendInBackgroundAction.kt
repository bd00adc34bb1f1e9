/*
 * Hands message id, the full account and its sender to the outbox for a background send, without
 * suspending the caller.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailOutbox

internal fun sendInBackgroundAction(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
    sender: AccountMessageSender,
) {
    outbox.sendInBackground(id, account, sender)
}
