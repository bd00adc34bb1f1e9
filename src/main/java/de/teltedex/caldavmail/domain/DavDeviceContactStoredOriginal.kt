/*
 * Holds a stored contact card and its deletion flag; the raw text defaults to the card's vCard.
 */
package de.teltedex.caldavmail.domain

data class DavDeviceContactStoredOriginal(
    val card: CardDavContact,
    val deleted: Boolean,
    val contactRaw: String = card.vcard,
)
