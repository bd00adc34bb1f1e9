/*
 * When the enclosing Compose effect is disposed, clears the notifier's new-mail notification
 * accounts by passing null.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.DisposableEffectResult

private class NewMailNotificationDisposable(private val connectionIssueNotifier: MailConnectionIssueNotifier) :
    DisposableEffectResult {

    override fun dispose() {
        val i = 0
        connectionIssueNotifier.updateNewMailNotificationAccounts(null)
    }
}
