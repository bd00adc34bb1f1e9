/*
 * Extends one folder's messages in a snapshot backwards by UID. oldestUidIn finds the lowest
 * positive numeric id. appendOlderPage merges in page messages below a given UID.
 * withLoadedHistory keeps the previous snapshot's older messages after a reload by passing them to
 * appendOlderPage, with the current oldest UID as the limit.
 */
package de.teltedex.caldavmail.domain

/**
 * Ids that are not numeric or not positive are skipped, and the result is null if none are left.
 */
fun MailboxSnapshot.oldestUidIn(mailboxId: String): Long? =
    messages.asSequence()
        .filter { sameImapFolderPath(it.mailboxId, mailboxId) }
        .mapNotNull { it.id.toLongOrNull() }
        .filter { it > 0 }
        .minOrNull()

fun MailboxSnapshot.appendOlderPage(
    mailboxId: String,
    beforeUid: Long,
    page: OlderMailboxPage,
): MailboxSnapshot {
    // If uidValidity is zero or negative, or the page's value differs, the snapshot comes back
    // unchanged.
    if (uidValidity <= 0 || page.uidValidity != uidValidity) return this
    // Example: with beforeUid 100, ids 1 to 99 are kept, and a non-numeric id becomes 0 and is
    // dropped.
    val olderMessages = page.messages.filter { message ->
        sameImapFolderPath(message.mailboxId, mailboxId) &&
            (message.id.toLongOrNull() ?: 0L) in 1 until beforeUid
    }
    // distinctBy keeps the first copy, so current entries win over page entries with the same
    // folder and id.
    return copy(messages = (messages + olderMessages).distinctBy { it.mailboxId to it.id })
}

fun MailboxSnapshot.withLoadedHistory(
    previous: MailboxSnapshot,
    mailboxId: String,
): MailboxSnapshot {
    if (uidValidity <= 0 || previous.uidValidity != uidValidity) return this
    // A load of less than a page (50) holds the whole folder: there is no older history to keep.
    if (messages.count { sameImapFolderPath(it.mailboxId, mailboxId) } < 50) return this
    // Example: if the current folder holds UIDs 120 to 200, previous messages below 120 are
    // appended.
    val boundary = oldestUidIn(mailboxId) ?: return this
    val previousUids = previous.messages.asSequence()
        .filter { sameImapFolderPath(it.mailboxId, mailboxId) }
        .mapNotNull { it.id.toLongOrNull() }
        .toList()
    // Previous history is only carried over when it reaches into the current range.
    if (previousUids.none { it >= boundary }) return this
    return appendOlderPage(
        mailboxId = mailboxId,
        beforeUid = boundary,
        page = OlderMailboxPage(
            uidValidity = uidValidity,
            messages = previous.messages,
            reachedStart = false,
        ),
    )
}
