/*
 * Turns every inbox-change signal for the polling account into an inbox refresh request,
 * suspending while the flow runs.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailRefreshRequests
import de.teltedex.caldavmail.domain.observeInboxChanges

internal suspend fun InboxRefreshObserver(
    pollingAccount: AccountDraft,
    requests: MailRefreshRequests
) {
    observeInboxChanges(pollingAccount)
        .collect(MailRefreshCollector(requests))
}
