package de.teltedex.caldavmail.domain

data class AccountMailSearchHit(
    val accountKey: String,
    val mailbox: Mailbox,
    val uidValidity: Long,
    val message: MailMessageSummary,
) {
    /**
     * List identity of the hit; [resolveAccountMailSearchHit] still verifies account, folder,
     * UIDVALIDITY and UID.
     */
    val key: String
        get() = "${accountKey}/${mailbox.id}/${uidValidity}/${message.id}"
}
