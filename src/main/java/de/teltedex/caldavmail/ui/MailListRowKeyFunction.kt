package de.teltedex.caldavmail.ui

/**
 * A named function object that gives each list row its key from mailListRowKey.
 */
internal object MailListRowKeyFunction : (PreviewMail) -> String {
    override fun invoke(mail: PreviewMail): String = mailListRowKey(mail)
}

/** A row's key: the same message id may stand in two folders of one list, so the folder is part of it. */
internal fun mailListRowKey(mail: PreviewMail): String = "${mail.mailboxId.orEmpty()}/${mail.id}"
