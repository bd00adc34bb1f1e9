/*
 * Builds a mail draft from the compose screen's field states, hands it to the outbox and starts
 * background sending, then reports either the queued status or an error through the given states.
 * Capturing the body, building the draft and enqueueing all happen while holding the draftActions
 * mutex, so other actions that share that mutex cannot interleave. Sending starts only after the
 * lock is released. Drafts that cancel a calendar event go through a separate outbox path that
 * runs the confirmation callback.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMessageSender
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.calendarCancellationTarget
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.CancellationException

internal suspend fun sendComposedMail(
    draftActions: Mutex,
    outbox: MailOutbox,
    activeAccount: AccountDraft,
    messageSender: AccountMessageSender,
    onSent: (String) -> Unit,
    i18n: MorgaI18n,
    onConfirmCancellation: (suspend (MailDraft, AccountDraft) -> Unit)?,
    bodySnapshot: MailEditorSnapshot?,
    body: MutableState<MailEditorBody>,
    bodyEdited: MutableState<Boolean>,
    edited: MutableState<Boolean>,
    initialDraft: MailDraft,
    confirmedDraft: MutableState<MailDraft?>,
    attachmentMime: MutableState<String>,
    senderAccount: MutableState<AccountDraft>,
    to: MutableState<TextFieldValue>,
    cc: MutableState<TextFieldValue>,
    bcc: MutableState<TextFieldValue>,
    subject: MutableState<TextFieldValue>,
    fromAlias: MutableState<String>,
    error: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    try {
        // The if-expression's value, a draft id, is the only thing that leaves the locked block.
        val draftId = draftActions.withLock {
            // This runs before currentDraft, so the draft is built from the body state as
            // captureBody leaves it.
            captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
            val draft = currentDraft(
                initialDraft = initialDraft,
                confirmedDraft = confirmedDraft,
                attachmentMime = attachmentMime,
                senderAccount = senderAccount,
                to = to,
                cc = cc,
                bcc = bcc,
                subject = subject,
                body = body,
                fromAlias = fromAlias,
            )
            if (draft.calendarCancellationTarget() != null) {
                // A draft that cancels a calendar event has to be confirmed through the callback.
                val confirmCancellation = checkNotNull(onConfirmCancellation) {
                    // A missing callback makes checkNotNull throw IllegalStateException with this
                    // text, which the generic catch below turns into the error state.
                    i18n.text("calendar.cancellation_draft_stale")
                }
                // The confirmation is passed as a block for the outbox to run, and the id used
                // afterwards is the draft's own id.
                outbox.enqueueCalendarCancellation(draft, activeAccount) {
                    confirmDraftCancellation(confirmCancellation, draft, activeAccount)
                }
                draft.id
            } else {
                // Only cancellation drafts come with a confirmation callback.
                check(onConfirmCancellation == null)
                // The outbox receives a builder rather than a built draft, so the draft is rebuilt
                // from the current states whenever the outbox invokes it, and
                // enqueueCurrentDraft's return value becomes the id.
                outbox.enqueueCurrentDraft {
                    currentDraft(
                        initialDraft = initialDraft,
                        confirmedDraft = confirmedDraft,
                        attachmentMime = attachmentMime,
                        senderAccount = senderAccount,
                        to = to,
                        cc = cc,
                        bcc = bcc,
                        subject = subject,
                        body = body,
                        fromAlias = fromAlias,
                    )
                }
            }
        }
        // This runs outside the lock, so the mutex is already free when sending starts.
        outbox.sendInBackground(draftId, activeAccount, messageSender)
        onSent(i18n.text("outbox.status.queued"))
    } catch (exception: CancellationException) {
        // On the JVM, coroutine cancellation uses this exception type, so rethrowing it keeps a
        // cancelled send from being shown as a UI error.
        throw exception
    } catch (exception: Exception) {
        error.value = exception.safeUiError()
    } finally {
        // This is reset on every exit path, whether success, error or cancellation, so the sending
        // flag cannot stay set.
        sending.value = false
    }
}
