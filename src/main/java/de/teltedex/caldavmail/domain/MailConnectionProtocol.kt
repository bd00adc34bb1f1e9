/*
 * Names the two mail protocols a connection can use: IMAP and SMTP.
 */
package de.teltedex.caldavmail.domain

enum class MailConnectionProtocol {
    IMAP,
    SMTP,
}
