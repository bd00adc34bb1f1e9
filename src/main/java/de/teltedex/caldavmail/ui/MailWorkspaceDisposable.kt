/*
 * When the enclosing Compose effect is disposed, tells the notifier that the mail workspace is no
 * longer selected.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class MailWorkspaceDisposable(private val connectionIssueNotifier: MailConnectionIssueNotifier) :
    DisposableEffectResult {

    override fun dispose() {
        val i = 0
        connectionIssueNotifier.setMailWorkspaceSelected(false)
    }
}
