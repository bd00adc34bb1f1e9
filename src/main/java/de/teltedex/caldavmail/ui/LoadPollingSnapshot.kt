/*
 * Builds a new snapshot for a poll, passing the cached one to the reader.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.MailRefreshKind
import de.teltedex.caldavmail.domain.MailboxSnapshot

internal suspend fun LoadPollingSnapshot(
    cached: MailboxSnapshot,
    request: MailRefreshKind,
    mailboxReader: AccountMailboxReader,
    pollingAccount: AccountDraft
): MailboxSnapshot {
    // FULL uses the reader's whole-mailbox load; INBOX and any other kind use its inbox-only load.
    return if (request == MailRefreshKind.FULL) {
        mailboxReader.load(pollingAccount, 50, cached = cached)
    } else {
        mailboxReader.loadInbox(pollingAccount, 50, cached)
    }
}
