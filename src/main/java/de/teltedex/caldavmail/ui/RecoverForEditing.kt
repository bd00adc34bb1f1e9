/*
 * Has the outbox rebuild a missing draft for message id, then passes that draft to onEdit.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.domain.AccountDraft
import de.teltedex.caldavmail.domain.MailDraft
import de.teltedex.caldavmail.domain.MailOutbox
import de.teltedex.caldavmail.domain.accountKey

internal suspend fun recoverForEditing(
    onEdit: (MailDraft) -> Unit,
    outbox: MailOutbox,
    id: String,
    account: AccountDraft,
) {
    val draft = outbox.recoverMissingDraftForEditing(id, account.accountKey())
    // Reached only after recovery returns; an exception skips onEdit.
    onEdit(draft)
}
