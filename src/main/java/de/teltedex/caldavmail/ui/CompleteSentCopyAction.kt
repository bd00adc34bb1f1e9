/*
 * Has the outbox complete the sent copy for id, passing the full account rather than its key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox

internal suspend fun completeSentCopyAction(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.completeSentCopy(id, account)
}
