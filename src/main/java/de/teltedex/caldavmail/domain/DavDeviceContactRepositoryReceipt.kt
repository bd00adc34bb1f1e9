/*
 * Records the outcome of one contact repository operation. href falls back to the remote contact's
 * href or to empty, and localDeleted copies deleted.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactRepositoryReceipt(
    val operationId: String,
    val contactId: String,
    val deleted: Boolean,
    val remote: CardDavContact?,
    val proposal: VCardDocument? = null,
    val nativeContext: DavDeviceContactPushContext? = null,
    val href: String = remote?.href.orEmpty(),
    val localDeleted: Boolean = deleted
)
