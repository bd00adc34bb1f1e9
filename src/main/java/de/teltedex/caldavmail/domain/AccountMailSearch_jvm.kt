/*
 * Turns a domain search cursor back into the IMAP protocol cursor for one account.
 */
package de.teltedex.caldavmail.domain

import de.teltedex.caldavmail.protocol.ImapAccountSearch

fun AccountMailSearchCursor?.protocolCursor(account: AccountDraft): ImapAccountSearch.Cursor? {
    if (this == null) return null
    // A cursor of another type or from another account throws IllegalArgumentException.
    require(this is JvmAccountMailSearchCursor && this.accountKey == account.accountKey()) {
        "Die Suchseite gehört zu einem anderen Konto."
    }
    return this.value
}
