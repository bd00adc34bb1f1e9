/*
 * Loads the message as a new draft from the default draft repository and hands it to the compose
 * callback. Any failure other than cancellation becomes feedback text, and the busy flag is
 * cleared afterwards, even on cancellation.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.defaultMailDraftRepository

import java.util.concurrent.CancellationException

internal suspend fun readingPaneEditAsNew(account: AccountDraft, mailboxId: String, mail: PreviewMail, onComposeAddress: (MailDraft) -> Unit, commandFeedback: MutableState<String>, commandBusy: MutableState<Boolean>) {
    try {
        try {
    onComposeAddress(defaultMailDraftRepository().loadAsNew(account, mailboxId, mail.id, mail.uidValidity))
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    commandFeedback.value = safeUiError(error)
}
    } finally {
        commandBusy.value = false
    }
}
