/*
 * Names a mailbox's role: one of five fixed folder kinds, or CUSTOM.
 */
package de.teltedex.caldavmail.domain

enum class MailboxRole { INBOX, DRAFTS, SENT, TRASH, ARCHIVE, CUSTOM }
