/*
 * Turns the editor's mutable states into a lambda that builds a fresh MailDraft through
 * currentDraft on every call.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft

/**
 * The states themselves are captured, not their values, so each call reflects whatever the fields
 * hold at that moment.
 */
private fun currentDraftProvider(
    initialDraft: MailDraft,
    confirmedDraft: MutableState<MailDraft?>,
    attachmentMime: MutableState<String>,
    senderAccount: MutableState<AccountDraft>,
    to: MutableState<TextFieldValue>,
    cc: MutableState<TextFieldValue>,
    bcc: MutableState<TextFieldValue>,
    subject: MutableState<TextFieldValue>,
    body: MutableState<MailEditorBody>,
    fromAlias: MutableState<String>,
): () -> MailDraft = { currentDraft(initialDraft, confirmedDraft, attachmentMime, senderAccount, to, cc, bcc, subject, body, fromAlias) }
