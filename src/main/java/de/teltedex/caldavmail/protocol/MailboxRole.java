/*
 * Roles a mailbox can be classified into; CUSTOM covers every unrecognized mailbox.
 */
package de.teltedex.caldavmail.protocol;

public enum MailboxRole {
    INBOX,
    DRAFTS,
    SENT,
    TRASH,
    ARCHIVE,
    CUSTOM
}
