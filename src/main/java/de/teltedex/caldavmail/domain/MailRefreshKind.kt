/*
 * Names the two scopes a mail refresh can cover, where FULL outranks INBOX when requests merge.
 */
package de.teltedex.caldavmail.domain

enum class MailRefreshKind {
    INBOX,
    FULL
}
