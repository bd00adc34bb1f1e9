/*
 * Hands the current draft to a pop-out window. Under the draft mutex it first captures the editor
 * body into state, then assembles the draft and passes it to onPopOut with the sender account and,
 * while the body is unedited, the primary template. Failures become a UI error, cancellation
 * propagates, and the opening flag is reset afterwards.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun popOutDraft(
    draftActions: Mutex,
    onPopOut: (MailDraft, AccountDraft, MailDraft?) -> Unit,
    bodySnapshot: MailEditorSnapshot,
    i18n: MorgaI18n,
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
    primaryTemplate: MutableState<MailDraft>,
    error: MutableState<String?>,
    openingWindow: MutableState<Boolean>,
) {
    try {
        // Holding the mutex keeps other draft actions from changing fields between capturing the
        // body and reading them.
        draftActions.withLock {
            captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
            val draft = currentDraft(initialDraft, confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, body, fromAlias)
            val account = senderAccount.value
            val primary = primaryTemplate.value
            // The primary template only travels along while the body is still untouched.
            onPopOut(draft, account, primary.takeIf { !bodyEdited.value })
        }
    } catch (cancellation: CancellationException) {
        // Caught ahead of the general handler so cancellation propagates instead of showing as an
        // error.
        throw cancellation
    } catch (ui: Exception) {
        error.value = ui.safeUiError()
    } finally {
        // Runs after success, failure or cancellation, so the opening flag cannot stay set.
        openingWindow.value = false
    }
}
