/*
 * Loads the draft behind an opened message and routes it. A calendar cancellation goes to
 * onOpenCancellationDraft and the window closes; any other draft becomes the reply draft. Failures
 * land in windowError.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import de.teltedex.caldavmail.domain.defaultMailDraftRepository
import java.util.concurrent.CancellationException

internal suspend fun openMessageWindowCancellation(
    windowAccount: AccountDraft,
    opened: PreviewMail,
    onOpenCancellationDraft: (MailDraft) -> Unit,
    close: () -> Unit,
    replyDraft: MutableState<MailDraft?>,
    windowError: MutableState<String?>,
) {
    try {
        // checkNotNull throws when the preview has no mailbox id; that exception is caught below
        // and shown as a window error.
        val draft = defaultMailDraftRepository().load(
            windowAccount,
            checkNotNull(opened.mailboxId),
            opened.id,
            opened.uidValidity,
        )
        // A reply draft opened in the meantime takes precedence.
        if (replyDraft.value != null) return
        if (draft.calendarCancellationTarget() != null) {
            onOpenCancellationDraft(draft)
            close()
        } else {
            replyDraft.value = draft
        }
    } catch (cancelled: CancellationException) {
        // Rethrowing cancellation keeps the coroutine cancelled instead of showing it as a window
        // error.
        throw cancelled
    } catch (failure: Exception) {
        windowError.value = failure.safeUiError()
    }
}
