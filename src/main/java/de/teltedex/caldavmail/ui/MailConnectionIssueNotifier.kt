/*
 * Defines the UI notification hooks for mail: connection issue messages, new-mail alerts per
 * account snapshot, clearing, and tracking whether the mail workspace is selected.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.MorgaLanguage

interface MailConnectionIssueNotifier {
    fun show(title: String, message: String)
    fun showNewMail(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        messages: List<MailMessageSummary>,
        language: MorgaLanguage,
    )
    fun clear()
    fun setMailWorkspaceSelected(selected: Boolean)

    /**
     * The default body does nothing, so implementers may ignore per-account filtering.
     */
    fun updateNewMailNotificationAccounts(enabledAccountKeys: Set<String>?) {}
}
