/*
 * Loads a stored account's mailbox, shows the message and folder counts as status text, and hands
 * the snapshot to onMailboxLoaded. The finally block always clears loadingMailbox, whether the
 * load succeeds or fails.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.MailboxSnapshot

internal suspend fun loadMailboxForAccount(
    storedAccount: AccountDraft,
    mailboxReader: AccountMailboxReader,
    i18n: MorgaI18n,
    onMailboxLoaded: (AccountDraft, MailboxSnapshot) -> Unit,
    mailboxStatus: MutableState<String>,
    loadingMailbox: MutableState<Boolean>
) {
    try {
        val snapshot = mailboxReader.load(storedAccount, 50)
        mailboxStatus.value = i18n.text(
            "account.loaded_counts",
            mapOf("messages" to snapshot.messages.size, "folders" to snapshot.mailboxes.size),
        )
        onMailboxLoaded(storedAccount, snapshot)
    } catch (loadError: Exception) {
        // Any Exception becomes the status text, and onMailboxLoaded is not called in that case.
        mailboxStatus.value = loadError.safeUiError()
    } finally {
        loadingMailbox.value = false
    }
}
