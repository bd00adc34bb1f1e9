package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountMailboxReader
import de.teltedex.caldavmail.domain.WorkspaceOpenRequest

/** The notification the app was opened with. */
internal class MailNotificationOpen(
    val request: WorkspaceOpenRequest,
    val reader: AccountMailboxReader,
    val loadingInbox: Boolean,
    val finish: () -> Unit,
)
