/*
 * Pairs a label with an ordered, possibly empty, list of mailboxes.
 */
package de.teltedex.caldavmail.ui

data class ReaderAddressRow(
    val label: String,
    val addresses: List<ReaderMailbox>,
)
