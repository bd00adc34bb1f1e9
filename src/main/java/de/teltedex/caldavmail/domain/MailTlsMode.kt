/*
 * Transport security choice for a mail connection: default, implicit TLS, or STARTTLS upgrade.
 */
package de.teltedex.caldavmail.domain

enum class MailTlsMode {
    DEFAULT,
    TLS,
    STARTTLS
}
