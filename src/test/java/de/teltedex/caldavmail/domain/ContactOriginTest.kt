package de.teltedex.caldavmail.domain

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** CardDAV origins of the account (the CardDAV part of the address book management and the contact sources). */
class ContactOriginTest {
    private class MemoryStorage : SecureTextStorage {
        val values = mutableMapOf<String, String>()
        override suspend fun read(name: String) = values[name]
        override suspend fun write(name: String, value: String) { values[name] = value }
        override suspend fun delete(name: String) { values.remove(name) }
    }

    /**
     * Each call gets its own storage and a store name ending in the scope, so the "anna" and
     * "local" repositories share no data.
     */
    private fun repository(scope: String) = AddressBookRepository(scope, EncryptedCollectionStore(MemoryStorage(), "addressbooks-v1-$scope"))

    @Test
    fun aConnectedCollectionIsKnownToTheAccountAndAPhoneSourceIsAssigned() = runBlocking<Unit> {
        val account = repository("anna")
        val local = repository("local")
        val source = AddressBookSource("https://LOCALHOST:443/user/contactsrc/", "user", "pass")
        // The book lives in the local repository, but the connection is recorded with the account
        // repository, which the checks below query.
        val book = local.connectCardDav("Kontakte", source, account)

        // The same collection, written another way, counts as connected by "Kontakte" elsewhere.
        val other = source.copy(url = "https://localhost/user/contactsrc")
        // Given the book's own id, the check accepts the collection. Without an id, the same
        // collection raises DuplicateContactSync naming that book.
        account.checkCardDavConnection(other, book.id)
        assertEquals("Kontakte", assertFailsWith<DuplicateContactSync> { account.checkCardDavConnection(other) }.existingBook)

        // A phone source linked on another device waits until its CardDAV collection is assigned.
        val phoneBook = account.createMorgaBook("Telefon")
        val link = account.createContactSourceLink(phoneBook.id, "phone-1", "google", "Google")
        assertEquals(listOf(link), account.unclassifiedContactSourceLinks())
        account.assignContactCardDavOrigin(link.deviceKey, link.sourceKey, link.label, source.url)
        assertEquals(emptyList(), account.unclassifiedContactSourceLinks())
        // The origin is kept in the same form as the connected collection: lower-case host, no
        // default port 443 and no trailing slash.
        assertEquals("https://localhost/user/contactsrc", account.contactCardDavOrigin("phone-1", "google")?.collection)
    }
}
