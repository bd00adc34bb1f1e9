/*
 * Loads a saved IMAP draft for editing and routes it: calendar cancellation drafts go to the
 * cancellation callback, and any other draft goes into the compose state. Because loading
 * suspends, the mailbox view and selected mail are checked again afterwards.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import de.teltedex.caldavmail.domain.defaultMailDraftRepository

import java.util.concurrent.CancellationException

internal suspend fun loadImapDraftForEdit(
    draftAccount: AccountDraft,
    mail: PreviewMail,
    mailboxView: Any,
    onOpenCancellationDraft: (MailDraft) -> Unit,
    latestMailboxViewState: State<Any>,
    latestSelectedMailIdState: State<String?>,
    composeDraftState: MutableState<MailDraft?>,
    swipeStatusState: MutableState<String?>,
) {
    try {
        val loadedDraft = defaultMailDraftRepository()
            .load(
                account = draftAccount,
                mailboxId = checkNotNull(mail.mailboxId),
                uid = mail.id,
                uidValidity = mail.uidValidity,
            )
        val latestMailboxView = latestMailboxViewState.value
        val latestSelectedMailId = latestSelectedMailIdState.value
        // Discards the draft if the view or selection changed during loading; the view is compared
        // by identity.
        if (
            latestMailboxView !== mailboxView ||
            latestSelectedMailId != mail.id
        ) {
            return
        }
        val isCalendarCancellation = loadedDraft.calendarCancellationTarget() != null
        if (isCalendarCancellation) {
            onOpenCancellationDraft(loadedDraft)
            return
        }

        // The draft opens in the compose window of the workspace.
        composeDraftState.value = loadedDraft
    } catch (cancellation: CancellationException) {
        // Rethrown so coroutine cancellation is not shown as an error.
        throw cancellation
    } catch (failure: Exception) {
        swipeStatusState.value = failure.safeUiError()
    }
}
