/*
 * Saves an account's mail signature from a settings form. SaveSignatureAction captures the
 * account, the editor snapshot, the scope and the form's Compose state, so it can be passed around
 * as a plain () -> Unit click handler, and each call forwards everything to saveSignature. That
 * function reads the body in a coroutine and clears the readingSignature busy flag on every exit,
 * so later saves can run.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailSignatureUsage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import de.teltedex.caldavmail.domain.accountKey

internal class SaveSignatureAction(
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

/**
 * Saves the signature of [account]: the editor's current body (read through the active editor's
 * snapshot, else the last body it reported) and [signatureUsage] go to the account through
 * [onAccountSettingsUpdate], and the form closes. A save that finds the form closed or reopened
 * (another [signatureFormVersion]) is dropped; a failed read is shown in [mailboxStatus].
 */
internal fun saveSignature(
    account: AccountDraft,
    signatureSnapshot: MailEditorSnapshot,
    scope: CoroutineScope,
    readingSignature: MutableState<Boolean>,
    signatureFormVersion: MutableState<Int>,
    signature: MutableState<MailEditorBody>,
    signatureUsage: MutableState<MailSignatureUsage>,
    i18n: MorgaI18n,
    formVisible: MutableState<Boolean>,
    activeSignatureSnapshot: State<MailEditorSnapshot>,
    mailboxStatus: MutableState<String>,
    onAccountSettingsUpdate: (String, (AccountDraft) -> AccountDraft) -> Unit,
) {
    // A second click while a read is still running is ignored. The flag is cleared only in the
    // finally block below.
    if (readingSignature.value) return
    readingSignature.value = true
    // The version is captured before the suspending read. If the form is closed or reopened during
    // the read, the check below drops the result.
    val formVersion = signatureFormVersion.value
    scope.launch {
        try {
            val read = activeSignatureSnapshot.value.read ?: signatureSnapshot.read
            // If neither snapshot offers a reader, or the reader returns null, the last body the
            // editor reported in signature is saved unchanged.
            val body = read?.invoke() ?: signature.value
            if (!formVisible.value || signatureFormVersion.value != formVersion) return@launch
            signature.value = body
            // Usage is read once here, so the update lambda stores the value that was current at
            // save time even if the lambda runs later.
            val usage = signatureUsage.value
            // Only the signature fields of the current account are changed, and a null HTML body
            // is stored as an empty string.
            onAccountSettingsUpdate(accountKey(account)) { current ->
                current.copy(signature = body.text, signatureHtml = body.html.orEmpty(), signatureUsage = usage)
            }
            mailboxStatus.value = ""
            formVisible.value = false
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // The error is mapped through safeUiError and localized, and the form stays open so
            // the user can try again.
            mailboxStatus.value = i18n.text(cause.safeUiError())
        } finally {
            readingSignature.value = false
        }
    }
}
