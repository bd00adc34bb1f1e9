package de.teltedex.caldavmail.domain

/** Identity of a calendar principal together with its mailbox addresses and collection checks. */
data class CalendarPrincipalIdentity(
    /** URL of the principal. */
    val principalUrl: String,
    /** Mailbox addresses of the principal. */
    val mailboxAddresses: Set<String>,
    /** Whether an address set was available. */
    val addressSetAvailable: Boolean,
    /** Collection-level write privilege result, null if unknown. */
    val collectionWritable: Boolean? = null,
    /** Whether the collection is a calendar, null if unknown. */
    val collectionIsCalendar: Boolean? = null,
)
