/*
 * Supplies a desktop notifier that drops every show, new-mail, clear and workspace-selection call
 * by returning Unit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailMessageSummary
import de.teltedex.caldavmail.domain.MailboxSnapshot
import de.teltedex.caldavmail.domain.MorgaLanguage

fun defaultMailConnectionIssueNotifier(): MailConnectionIssueNotifier = object : MailConnectionIssueNotifier {
    override fun show(title: String, message: String) = Unit
    override fun showNewMail(
        account: AccountDraft,
        snapshot: MailboxSnapshot,
        messages: List<MailMessageSummary>,
        language: MorgaLanguage,
    ) = Unit
    override fun clear() = Unit
    override fun setMailWorkspaceSelected(selected: Boolean) = Unit
    // This call is not silenced: it delegates to the interface's default implementation, so
    // whatever that default does still applies.
    override fun updateNewMailNotificationAccounts(enabledAccountKeys: Set<String>?) =
        super.updateNewMailNotificationAccounts(enabledAccountKeys)
}
