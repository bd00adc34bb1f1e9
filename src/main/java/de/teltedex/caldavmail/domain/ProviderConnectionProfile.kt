/*
 * Holds one provider's IMAP and SMTP connection settings plus a flag for whether they are usable.
 */
package de.teltedex.caldavmail.domain

data class ProviderConnectionProfile(
    val provider: AccountProvider,
    val displayName: String,
    val imapHost: String,
    val imapPort: Int,
    val smtpHost: String,
    val smtpPort: Int,
    val authentication: AccountAuthentication,
    val setupAvailable: Boolean,
    val detail: String,
    val suggestedUsername: String? = null,
    val imapTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
    val smtpTlsMode: MailTlsMode = MailTlsMode.DEFAULT,
) {
    /**
     * False if setup is unavailable or either host is empty or whitespace-only.
     */
    val suppliesMailServers: Boolean
        get() = setupAvailable && imapHost.isNotBlank() && smtpHost.isNotBlank()
}
