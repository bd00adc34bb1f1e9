package de.teltedex.caldavmail.domain

/**
 * Reachability of the services checked while setting up a mail account.
 */
data class MailAccountConnectionResult(
    val imap: ConnectionCheckState,
    val smtp: ConnectionCheckState,
    /** Discovered CalDAV account, or null when none was discovered. */
    val calendarAccount: AccountDraft?,
    /** Discovered CardDAV source, or null when none was discovered. */
    val addressBook: Pair<String, AddressBookSource>?,
) {
    /**
     * Calendar and contacts states are derived only from whether discovery produced a value, never
     * checked separately.
     */
    val calendar: ConnectionCheckState get() = discoveredService(calendarAccount != null)
    val contacts: ConnectionCheckState get() = discoveredService(addressBook != null)
}
