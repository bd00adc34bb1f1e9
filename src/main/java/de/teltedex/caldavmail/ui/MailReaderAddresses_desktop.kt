/*
 * Converts an address string into name-and-address mailboxes for the reader.
 */
package de.teltedex.caldavmail.ui

import de.teltedex.caldavmail.protocol.ReadableMailAddresses

/**
 * Keeps parse order, yielding one mailbox per parsed entry.
 */
internal fun readerMailboxes(value: String): List<ReaderMailbox> =
    ReadableMailAddresses.parse(value).map { ReaderMailbox(it.name(), it.address()) }
