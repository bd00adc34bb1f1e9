package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailSignatureUsage
import kotlinx.coroutines.CoroutineScope

/**
 * Wraps the signature save as a plain () -> Unit so the UI can hold one callback that forwards
 * every captured state holder.
 */
private class SaveSignatureAction(
    private val storedAccount: AccountDraft,
    private val signatureSnapshot: MailEditorSnapshot,
    private val scope: CoroutineScope,
    private val readingSignature: MutableState<Boolean>,
    private val signatureFormVersion: MutableState<Int>,
    private val signature: MutableState<MailEditorBody>,
    private val signatureUsage: MutableState<MailSignatureUsage>,
    private val i18n: MorgaI18n,
    private val formVisible: MutableState<Boolean>,
    private val activeSignatureSnapshot: State<MailEditorSnapshot>,
    private val mailboxStatus: MutableState<String>,
    private val onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit,
) : () -> Unit {
    /**
     * Each call saves with the snapshot captured at construction; a changed signature needs a new
     * instance.
     */
    override fun invoke() {
        saveSignature(
            account = storedAccount,
            signatureSnapshot = signatureSnapshot,
            scope = scope,
            readingSignature = readingSignature,
            signatureFormVersion = signatureFormVersion,
            signature = signature,
            signatureUsage = signatureUsage,
            i18n = i18n,
            formVisible = formVisible,
            activeSignatureSnapshot = activeSignatureSnapshot,
            mailboxStatus = mailboxStatus,
            onAccountSettingsUpdate = onAccountSettingsUpdate,
        )
    }
}
