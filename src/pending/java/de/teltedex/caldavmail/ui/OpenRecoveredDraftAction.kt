/*
 * Reopens one draft recovered from the local outbox, as a callable that runs its work in a
 * coroutine. The recovered draft goes either to a cancellation-draft handler or to a new compose
 * session, with an immediate sync when nothing was recovered. The openingRecoveredDraft flag is
 * set before launch and cleared in finally, so it brackets every path.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey
import de.teltedex.caldavmail.domain.calendarCancellationTarget

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Action that re-opens one draft recovered from the local outbox. */
class OpenRecoveredDraftAction(
    private val scope: CoroutineScope,
    private val openingRecoveredDraft: MutableState<Boolean>,
    private val localOutbox: MailOutbox,
    private val account: AccountDraft,
    private val draft: MailDraft,
    private val onOpenCancellationDraft: (MailDraft) -> Unit,
    private val onImmediateSync: () -> Unit,
    private val latestMailAccountKey: State<String>,
    private val recoveryOpen: MutableState<Boolean>,
    private val accounts: List<AccountDraft>,
    private val i18n: MorgaI18n,
    private val onMobileViewChange: (MobileMailView) -> Unit,
    private val messageSender: AccountMessageSender,
    private val composeDraft: MutableState<MailDraft>,
    private val composeAccount: MutableState<AccountDraft?>,
    private val composeSenderChoice: MutableState<Boolean>,
    private val swipeStatus: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching, so the flag is true even before the coroutine runs.
        openingRecoveredDraft.value = true
        scope.launch {
            try {
                val recovered = localOutbox.recoverDraft(
                    account.accountKey(),
                    draft.id,
                )
                // The user may have switched accounts while recovery was suspended; a stale result
                // is dropped without touching compose or recovery state.
                if (latestMailAccountKey.value != account.accountKey()) {
                    return@launch
                }
                // Nothing to reopen for this id, so a sync is requested instead.
                if (recovered == null) {
                    onImmediateSync()
                    return@launch
                }
                // A draft that carries a calendar cancellation target bypasses the normal compose
                // screen.
                val cancellationTarget = recovered.calendarCancellationTarget()
                if (cancellationTarget != null) {
                    recoveryOpen.value = false
                    onOpenCancellationDraft(recovered)
                    return@launch
                }
                if (openNewCompose(
                        accounts = accounts,
                        i18n = i18n,
                        onMobileViewChange = onMobileViewChange,
                        sender = messageSender,
                        onSendQueued = onImmediateSync,
                        composeDraft = composeDraft,
                        composeAccount = composeAccount,
                        composeSenderChoice = composeSenderChoice,
                        seedDraft = recovered,
                        preferredAccount = account,
                        showError = true,
                    )
                ) {
                    // The recovery view closes only when openNewCompose reports success; otherwise
                    // it stays open.
                    recoveryOpen.value = false
                }
            } catch (cancellation: CancellationException) {
                // Coroutine cancellation is rethrown so it propagates instead of being treated as
                // a failure below.
                throw cancellation
            } catch (exc: Exception) {
                // Any other failure closes the recovery view and reports the error through
                // swipeStatus.
                recoveryOpen.value = false
                swipeStatus.value = safeUiError(exc)
            } finally {
                openingRecoveredDraft.value = false
            }
        }
    }
}
