/*
 * Lists the TLS modes a mail connection can use; it holds no behavior.
 */
package de.teltedex.caldavmail.protocol;

public enum MailTlsMode {
    DEFAULT,
    TLS,
    STARTTLS
}
