/*
 * Carries one contact's reconnect data: previous and saved vCards, optional source, operation,
 * push context, target ID.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactReconnectItem(
    val operation: DavDeviceOperation?,
    val entityKey: String,
    val previous: VCardDocument,
    val source: CardDavContact?,
    val saved: VCardDocument?,
    val savedPresent: Boolean,
    val native: DavDeviceContactPushContext?,
    val targetContactId: String = ""
)
