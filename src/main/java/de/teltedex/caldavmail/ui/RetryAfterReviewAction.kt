/*
 * Asks the outbox to retry message id after review, naming the account by its derived key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun retryAfterReviewAction(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.retryAfterReview(id, account.accountKey())
}
