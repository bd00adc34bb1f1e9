/*
 * Suspends until the supplied cancellation-confirmation callback finishes with the draft and
 * active account.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

internal suspend fun confirmDraftCancellation(
    confirmCancellation: suspend (MailDraft, AccountDraft) -> Unit,
    draft: MailDraft,
    activeAccount: AccountDraft,
) {
    confirmCancellation(draft, activeAccount)
}
