package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.accountKey

// True only if the poll is still active and no mailbox mutation happened since it started.
internal suspend fun ConfirmPollIsCurrent(
    mailboxMutationRevisions: Map<String, Int>,
    pollingAccount: AccountDraft,
    mutationRevision: Int?,
    pollingInterval: Int,
    accountsState: MutableState<List<AccountDraft>>
): Boolean {
    // Both checks run after the load, so results from a replaced poll or a superseded mutation are
    // not applied.
    val pollStillCurrent = isCurrentPoll(
        pollingAccount = pollingAccount,
        pollingInterval = pollingInterval,
        accountsState = accountsState
    )
    // A missing entry matches only a null revision.
    val mutationSettled = mailboxMutationRevisions[pollingAccount.accountKey()] == mutationRevision
    return pollStillCurrent && mutationSettled
}
