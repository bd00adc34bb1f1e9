/*
 * Runs the calendar mail synchronization for one account after a manual mailbox refresh, feeding
 * the monitor fresh states built from the stored accounts and preferences. Any failure other than
 * cancellation becomes a diagnostic warning instead of propagating to the caller.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.DiagnosticService
import de.teltedex.caldavmail.domain.MailPreferences
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.currentAccountForInboxRefresh
import de.teltedex.caldavmail.domain.defaultAccountStore
import de.teltedex.caldavmail.domain.defaultCalendarMailMonitor
import de.teltedex.caldavmail.domain.defaultDiagnosticService
import de.teltedex.caldavmail.domain.defaultPreferencesStore
import java.util.concurrent.CancellationException

private suspend fun refreshMailboxSync(
    account: AccountDraft,
    diagnosticService: DiagnosticService,
    accountsState: MutableState<List<AccountDraft>>,
    mailPreferencesState: MutableState<MailPreferences>,
) {
    try {
        // The trailing lambda lets the monitor ask whether the account is still found among the
        // accounts in accountsState. Nothing here writes to that state, so the answer reflects the
        // list loaded when the state was created.
        defaultCalendarMailMonitor().synchronize(
            accountsState.value,
            mailPreferencesState.value,
            account.accountKey(),
        ) { currentAccountForInboxRefresh(account, accountsState.value) != null }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so the coroutine stops rather than being reported as a failed
        // sync.
        throw cancelled
    } catch (error: Exception) {
        diagnosticService.warning("calendar.mail.manual_sync_failed", error.safeUiError())
    }
}

/**
 * Runs the calendar mail sync of [account] after its mailbox was refreshed, over the stored
 * accounts and mail preferences (the mail workspace keeps no app-wide states of its own).
 */
internal suspend fun refreshCalendarMail(account: AccountDraft) {
    // The states are created anew on every call, so changes made to them do not reach any other
    // holder.
    refreshMailboxSync(
        account,
        defaultDiagnosticService(),
        mutableStateOf(defaultAccountStore().list()),
        mutableStateOf(defaultPreferencesStore().load()),
    )
}
