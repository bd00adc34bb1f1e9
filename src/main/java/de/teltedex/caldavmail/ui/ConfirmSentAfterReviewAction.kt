/*
 * Asks the outbox to confirm message id as sent after review, naming the account only by its
 * derived key.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun confirmSentAfterReviewAction(
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    outbox.confirmSentAfterReview(id, account.accountKey())
}
