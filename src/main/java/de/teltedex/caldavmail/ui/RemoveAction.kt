/*
 * Removes message id from the outbox, scoped to the account's derived key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun removeAction(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.remove(id, account.accountKey())
}
