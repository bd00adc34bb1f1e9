package de.teltedex.caldavmail.domain

/**
 * Resolves a cross-mailbox result by exact account/UIDVALIDITY/UID identity. The reader's result
 * is not trusted; the returned message must still name the requested folder and UID.
 */
suspend fun resolveAccountMailSearchHit(
    hit: AccountMailSearchHit,
    account: AccountDraft,
    reader: AccountMailboxReader,
): MailMessageSummary? {
    // A UID that parses but is not written canonically, such as a leading zero or plus sign, fails
    // the round-trip check and is rejected.
    val uid = hit.message.id.toLongOrNull()
    // IMAP UIDs are unsigned 32-bit values greater than zero.
    if (uid == null || uid !in 1L..0xFFFF_FFFFL || uid.toString() != hit.message.id) return null
    // The hit must belong to this account, name a selectable folder with a positive UIDVALIDITY,
    // and agree with its own summary's folder before any server call.
    if (hit.accountKey != account.accountKey() ||
        !hit.mailbox.selectable ||
        hit.uidValidity <= 0L ||
        !sameImapFolderPath(hit.mailbox.id, hit.message.mailboxId)
    ) return null
    val resolved = reader.loadByUid(account, hit.mailbox.id, uid, hit.uidValidity) ?: return null
    // The reader's answer is accepted only if it names the same UID and folder that were
    // requested.
    return resolved.takeIf { it.id == hit.message.id && sameImapFolderPath(it.mailboxId, hit.mailbox.id) }
}
