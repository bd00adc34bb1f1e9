/*
 * Pairs an IMAP search cursor with the key of its account.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapAccountSearch

internal data class JvmAccountMailSearchCursor(
    val accountKey: String,
    val value: ImapAccountSearch.Cursor,
) : AccountMailSearchCursor
