/*
 * Declares CardDAV operations on an address book source: discovery, full and incremental reads,
 * and writes addressed by href and etag. Implementers must supply discover, read, put and delete,
 * while the other members have defaults.
 */
package de.teltedex.caldavmail.domain

interface AddressBookGateway {
    suspend fun discover(source: AddressBookSource): List<CardDavBook>
    /**
     * The default ignores the token and wraps a full read with an empty list, an empty string and
     * true.
     */
    suspend fun changes(source: AddressBookSource, token: String?): CardDavChanges = CardDavChanges(read(source), emptyList(), "", true)
    suspend fun readOriginal(source: AddressBookSource, href: String): CardDavContact = throw UnsupportedOperationException("Original CardDAV read unavailable")

    suspend fun read(source: AddressBookSource): List<CardDavContact>
    suspend fun put(source: AddressBookSource, href: String, etag: String, vcard: String): CardDavContact
    suspend fun delete(source: AddressBookSource, href: String, etag: String)
    /**
     * The checked variants take a beforeWrite callback, but by default they throw
     * UnsupportedOperationException.
     */
    suspend fun putChecked(source: AddressBookSource, href: String, etag: String, vcard: String, beforeWrite: suspend () -> Unit): CardDavContact = throw UnsupportedOperationException("Guarded CardDAV writes unavailable")
    suspend fun deleteChecked(source: AddressBookSource, href: String, etag: String, beforeWrite: suspend () -> Unit) {
        throw UnsupportedOperationException("Guarded CardDAV writes unavailable")
    }
}
