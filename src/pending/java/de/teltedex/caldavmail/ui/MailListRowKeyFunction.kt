package de.teltedex.caldavmail.ui

/**
 * A named function object that gives each list row its key from mailListRowKey.
 */
internal object MailListRowKeyFunction : (PreviewMail) -> String {
    override fun invoke(mail: PreviewMail): String = mailListRowKey(mail)
}
