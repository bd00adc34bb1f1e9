/*
 * Groups a mailbox list's paging state with callbacks that load older mail and remove rows by UID.
 */
package de.teltedex.caldavmail.ui

internal class MailboxPaging(
    val canLoadOlder: Boolean,
    val loading: Boolean,
    val error: String?,
    val loadOlder: () -> Unit,
    val removeRows: (accountId: String, mailboxName: String, uidValidity: Long, uids: Set<String>) -> Unit,
)
