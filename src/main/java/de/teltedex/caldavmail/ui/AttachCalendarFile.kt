/*
 * Lets the user pick a calendar file and attaches it to the mail being composed, holding the draft
 * mutex while the draft state changes. It saves the editor body and builds the current draft from
 * the compose state. It takes the draft's MIME from the draft itself or, for a draft known only by
 * its remote UID, loads it from the repository. It then appends the attachment and records the new
 * MIME, the file name and the edited flag, and stages the rebuilt draft in the outbox when a
 * sender account is set. Failures other than cancellation become a UI error, and the picking flag
 * is cleared on every exit.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.appendMailAttachment
import de.teltedex.caldavmail.domain.defaultCalendarAttachmentPicker
import de.teltedex.caldavmail.domain.defaultMailDraftRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun attachCalendarFile(
    draftActions: Mutex,
    outbox: MailOutbox,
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
    addedAttachments: MutableState<List<String>>,
    error: MutableState<String>,
    pickingAttachment: MutableState<Boolean>,
) {
    // A null result from the picker returns before the lock is taken, and the finally block still
    // resets pickingAttachment.
    try {
        // Attachments are limited to 10 MiB.
        val attachment = defaultCalendarAttachmentPicker().pick(10 * 1024 * 1024) ?: return
        draftActions.withLock {
            // The body is captured first so that the draft built next contains the latest editor
            // text.
            captureBody(bodySnapshot, i18n, body, bodyEdited, edited)
            val currentDraft =
                currentDraft(
                    initialDraft,
                    confirmedDraft,
                    attachmentMime,
                    senderAccount,
                    to,
                    cc,
                    bcc,
                    subject,
                    body,
                    fromAlias,
                )
            // The stored MIME is used when it is non-blank or when there is no remote UID, even if
            // it is blank. Only a blank MIME with a remote UID triggers a load.
            val sourceMime =
                if (currentDraft.encodedMime.isNotBlank() || currentDraft.remoteUid.isBlank()) {
                    currentDraft.encodedMime
                } else {
                    val account = checkNotNull(senderAccount.value)
                    defaultMailDraftRepository()
                        .load(account, currentDraft.remoteMailboxId, currentDraft.remoteUid, currentDraft.remoteUidValidity)
                        .encodedMime
                }
            val updatedMime = appendMailAttachment(sourceMime, attachment)
            attachmentMime.value = updatedMime
            // The name is appended, so picking the same file twice lists it twice.
            addedAttachments.value = addedAttachments.value + attachment.fileName
            edited.value = true
            if (senderAccount.value != null) {
                // The draft is rebuilt here, after attachmentMime was updated, so the staged copy
                // carries the new attachment.
                outbox.stage(
                    currentDraft(
                        initialDraft,
                        confirmedDraft,
                        attachmentMime,
                        senderAccount,
                        to,
                        cc,
                        bcc,
                        subject,
                        body,
                        fromAlias,
                    ),
                )
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not shown as a UI error.
        throw error
    } catch (failure: Exception) {
        error.value = safeUiError(failure)
    } finally {
        pickingAttachment.value = false
    }
}
